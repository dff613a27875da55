/*
 * Shares text or images through the system chooser. Builder collects the activity, MIME type,
 * text, chooser title and optional request code. share then validates them, builds an ACTION_SEND
 * intent for the type and starts the chooser, logging and returning quietly whenever a check
 * fails.
 */
package com.pririvan.clocall.util;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

/**
 * 分享助手类（目前实现了调用系统分享）
 */

public class ShareHelper {

    public static final String TYPE_TEXT = "text/plain";

    public static final String TYPE_IMAGE = "image/*";

    /**
     * 分享文字
     */
    private String text;

    /**
     * 分享文件类型
     */
    private String shareType;

    /**
     * 分享Dialog标题
     */
    private String chooserTitle;

    /**
     * 发起分享的 requestCode
     */
    private int requestCode;

    private Activity activity;

    /**
     * The defaults are TYPE_TEXT and requestCode -1, which means the chooser is started without
     * waiting for a result.
     */
    public static class Builder {
        /**
         * 分享类型
         */
        String type = TYPE_TEXT;


        /**
         * 分享文字
         */
        private String text;

        /**
         * 分享Dialog标题
         */
        private String title;

        /**
         * 请求码
         */
        private int requestCode = -1;

        /**
         * activity
         */
        private Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setTitle(@NonNull String title) {
            this.title = title;
            return this;
        }


        public Builder setType(String type) {
            this.type = type;
            return this;
        }


        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public ShareHelper build() {
            return new ShareHelper(this);
        }

        public Builder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }
    }

    private ShareHelper(@NonNull Builder builder) {

        this.activity = builder.activity;
        this.shareType = builder.type;
        this.chooserTitle = builder.title;
        this.text = builder.text;
        this.requestCode = builder.requestCode;
    }

    /**
     * Needs an activity and a type; text must be non-empty only for TYPE_TEXT, so an image share
     * passes without text.
     */
    private boolean isValid() {
        if (activity == null) {
            Logger.error("activity is null.");
            return false;
        }
        if (TextUtils.isEmpty(shareType)) {
            Logger.error("Share content type is empty.");
            return false;
        }

        if (TYPE_TEXT.equals(shareType) && TextUtils.isEmpty(text)) {
            Logger.error("Share text context is empty.");
            return false;
        }
        return true;
    }

    private Intent buildIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        // isValid has already rejected an empty type, so this string switch is not reached with
        // null.
        switch (shareType) {
            // 单纯分享文字
            case TYPE_TEXT:
                intent.putExtra(Intent.EXTRA_TEXT, text);
                intent.setType(TYPE_TEXT);
                break;

            //分享图片
            case TYPE_IMAGE:
                intent.setAction(Intent.ACTION_SEND);
                intent.setType(shareType);
                // Grants the receiver read access to content URIs carried by the intent.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                break;

            default:
                Logger.error(shareType + " is not support share type.");
                intent = null;
        }

        return intent;
    }

    public void share() {
        if (isValid()) {
            Intent intent = buildIntent();
            if (intent == null) {
                return;
            }

            if (chooserTitle == null) {
                // A title that was never set stays null in the Builder, so it is replaced here
                // despite setTitle's NonNull.
                chooserTitle = "";
            }

            Intent chooser = Intent.createChooser(intent, chooserTitle);

            // When no app can handle the chooser, share does nothing and logs nothing.
            if (chooser.resolveActivity(activity.getPackageManager()) != null) {
                try {
                    // -1 is the Builder's default; any other value, 0 included, asks for a result
                    // in onActivityResult.
                    if (requestCode != -1) {
                        activity.startActivityForResult(chooser, requestCode);
                    } else {

                        activity.startActivity(chooser);
                    }
                } catch (Exception e) {
                    Logger.error("shareBySystem == > " + e);
                }
            }
        }
    }
}
