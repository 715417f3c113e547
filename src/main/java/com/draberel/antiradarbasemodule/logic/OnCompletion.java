/*
 * Callback with one flag telling whether an operation succeeded.
 */
package com.draberel.antiradarbasemodule.logic;

public interface OnCompletion {
    void onCompletion(boolean succeeded);
}
