/*
 * Callback that receives an untyped error value when an operation finishes.
 */
package com.draberel.antiradarbasemodule.logic;

public interface OnCompletionWithError {
    void onCompletion(Object error);
}
