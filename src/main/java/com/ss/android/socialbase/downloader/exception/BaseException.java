/*
 * The constructors store each message with a "[d-ex]:" prefix, both as the Exception message and
 * in errorMsg. Only the code and errorMsg are written to the Parcel, so the cause does not cross.
 * createFromParcel strips one prefix before the constructor adds it back, so a round trip keeps
 * exactly one prefix. For example, (1001, "timeout") is stored as "[d-ex]:timeout", written as
 * that, read back as "timeout", and rebuilt as "[d-ex]:timeout".
 */
package com.ss.android.socialbase.downloader.exception;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A download failure with the downloader's error code (1000 and up) and a message. Parcelable,
 * so it crosses the AIDL boundary with the task info.
 */
public class BaseException extends Exception implements Parcelable {

    public static final Parcelable.Creator<BaseException> CREATOR = new Parcelable.Creator<BaseException>() {
        @Override
        public BaseException createFromParcel(Parcel source) {
            int code = source.readInt();
            String msg = source.readString();
            // A message put in through setErrorMsg without the prefix is not stripped here, so it
            // gains the prefix in the rebuilt exception.
            if (msg != null && msg.startsWith("[d-ex]:")) {
                msg = msg.substring("[d-ex]:".length());
            }
            // A null message read back becomes "[d-ex]:null", because the constructor joins the
            // prefix to it as a string.
            return new BaseException(code, msg);
        }

        @Override
        public BaseException[] newArray(int size) {
            return new BaseException[size];
        }
    };

    private int errorCode;
    private String errorMsg;

    public BaseException() {
    }

    public BaseException(int errorCode, String errorMsg) {
        super("[d-ex]:" + errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = "[d-ex]:" + errorMsg;
    }

    public BaseException(int errorCode, Throwable throwable) {
        // String.valueOf turns a null throwable into "null". Otherwise it uses the throwable's
        // toString as the message.
        this(errorCode, String.valueOf(throwable));
        initCause(throwable);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return "BaseException{errorCode=" + errorCode + ", errorMsg='" + errorMsg + "'}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(errorCode);
        dest.writeString(errorMsg);
    }
}
