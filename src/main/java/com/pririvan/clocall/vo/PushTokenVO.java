package com.pririvan.clocall.vo;

/**
 * A push registration: the token and the vendor that issued it (xiaomi, huawei, oppo or vivo).
 */
public class PushTokenVO {
    private final String token;
    private final String type;

    public PushTokenVO(String token, String type) {
        this.token = token;
        this.type = type;
    }

    public String getToken() {
        return token;
    }

    public String getType() {
        return type;
    }
}
