/*
 * Single-method callback handing the chosen star count to its receiver.
 */
package com.draberel.antiradarbasemodule.ui.dialog.fivestars;

public interface ReviewListener {
    void onReview(int stars);
}
