package com.pririvan.clocall.config;

/**
 * Addresses of the company server. The base URL is the system property {@value #BASE_URL_PROPERTY},
 * so a run points it at its own server.
 */
public class ApiUrls {
    public static final String BASE_URL_PROPERTY = "clocall.api.url";
    private static final String DEFAULT_BASE_URL = "https://api.clocall.example";

    public static String getBaseUrl() {
        return System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL);
    }

    public static String getLoginUrl() {
        return getBaseUrl() + "/api/login";
    }

    public static String getSetPwdUrl() {
        return getBaseUrl() + "/api/setPassword";
    }

    public static String getLogoutUrl() {
        return getBaseUrl() + "/api/logout";
    }

    public static String getUserInfoUrl() {
        return getBaseUrl() + "/api/userInfo";
    }

    public static String getContactsUrl() {
        return getBaseUrl() + "/api/contacts";
    }
}
