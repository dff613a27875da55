package com.bytedance.sdk.openadsdk;

/**
 * Stand-in for the ad SDK's configuration (the ad service can't be had): keeps what the builder
 * is given.
 */
public class TTAdConfig {
    private String appId;
    private String appName;

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public static class Builder {
        private final TTAdConfig config = new TTAdConfig();

        public Builder appId(String appId) {
            config.appId = appId;
            return this;
        }

        public Builder appName(String appName) {
            config.appName = appName;
            return this;
        }

        /**
         * These three setters drop their argument, which the ad SDK's builder keeps in the config.
         */
        public Builder allowShowNotify(boolean allow) {
            return this;
        }

        public Builder useTextureView(boolean use) {
            return this;
        }

        public Builder debug(boolean debug) {
            return this;
        }

        public TTAdConfig build() {
            return config;
        }
    }
}
