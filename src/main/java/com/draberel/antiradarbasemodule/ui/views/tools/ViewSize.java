/*
 * Maps view sizes to integer codes and back, with None as the fallback.
 */
package com.draberel.antiradarbasemodule.ui.views.tools;

@SuppressWarnings("unused")
public enum ViewSize {
    None (-1),
    Small(0),
    Medium (1),
    Large(2);

    private final int value;
    ViewSize(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean compare(int value) {
        return this.value == value;
    }

    /**
     * Linear search over values(); an unmatched code such as 5 returns None, the same result as
     * -1.
     */
    public static ViewSize fromInt(int value) {
        ViewSize[] sizes = values();

        for (int i = 0; i < sizes.length; i++) {

            if (sizes[i].compare(value)) {
                return sizes[i];
            }
        }

        return None;
    }
}
