/*
 * Single-method callback that passes a star count to its receiver.
 */
package com.draberel.antiradarbasemodule.ui.dialog.fivestars;

public interface NegativeReviewListener {
    void onNegativeReview(int stars);
}
