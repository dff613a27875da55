/*
 * Holds the result of a login: a token string and a flag marking a first login, both set and read
 * only through accessors.
 */
package com.pririvan.clocall.vo;

public class LoginVO {
    private String token;

    private boolean firstLogin;

    public String getToken() {
        return token;
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        // Lists firstLogin before token, the reverse of the field order.
        return "LoginVO{" +
                "firstLogin=" + firstLogin +
                ", token='" + token + '\'' +
                '}';
    }
}
