/*
 * Base for an entry in a danger menu: subclasses supply the displayed title and the work done for
 * a chosen Danger, using the Context kept here.
 */
package com.draberel.antiradarbasemodule.ui.danger_menu;

import android.content.Context;

import com.draberel.antiradarbasemodule.logic.danger.Danger;

public abstract class DangerMenuAction {

    public DangerMenuAction(Context context) {
        this.context = context;
    }

    public abstract String getTitle();
    public abstract void executeForDanger(Danger danger);

    protected Context context;
}
