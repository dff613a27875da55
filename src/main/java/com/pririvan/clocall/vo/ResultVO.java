/*
 * Wraps a server reply as a code, a message and a data string. @Keep stops code shrinking from
 * removing or renaming the class.
 */
package com.pririvan.clocall.vo;

import android.text.TextUtils;

import androidx.annotation.Keep;

@Keep
public class ResultVO {
    private String resultCode;
    private String resultMsg;
    /**
     * The payload stays a raw String; nothing here parses it.
     */
    private String data;

    public String getData() {
        return data;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public boolean isSuccess(){
        // TextUtils.equals accepts null, so a missing code gives false; only exactly "0" counts,
        // so "00" fails.
        return TextUtils.equals(resultCode,"0");
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    @Override
    public String toString() {
        return "resultCode=" + resultCode + ", resultMsg=" + resultMsg + ", data=" + data;
    }
}
