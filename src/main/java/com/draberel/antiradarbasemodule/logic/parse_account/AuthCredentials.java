package com.draberel.antiradarbasemodule.logic.parse_account;

/**
 * An e-mail (used as the Parse username) and a password.
 */
public class AuthCredentials {
    private String login;
    private String password;

    public AuthCredentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }
}
