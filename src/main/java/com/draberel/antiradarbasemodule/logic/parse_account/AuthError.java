/*
 * Non-exception error values passed as the error argument of AuthenticateHandler.completion.
 */
package com.draberel.antiradarbasemodule.logic.parse_account;

public enum AuthError {
    Canceled,
    FacebookError
}
