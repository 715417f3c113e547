/*
 * Receives either the logged-in ParseUser with a null error, or a null user with a ParseException
 * or an AuthError.
 */
package com.draberel.antiradarbasemodule.logic.parse_account;

import com.parse.ParseUser;

public interface AuthenticateHandler {
    void completion(ParseUser user, Object error);
}
