/*
 * Stores player-style flags behind the DownloadFlags interface, filled either through the public
 * no-arg constructor and three setters or through the Builder. Getters map to differently named
 * fields, and timeoutMs, payload, debug, priority, options and listener are stored but read by no
 * getter here.
 */
package app.model;

import download.model.DownloadFlags;

import org.json.JSONObject;

public class PlayerSettingsImpl implements DownloadFlags {

    private int retryCount;
    private int timeoutMs;
    private boolean muted;
    private boolean looping;
    private Object payload;
    private boolean debug;
    private int priority;
    private JSONObject options;
    private Object listener;
    private boolean autoPlay = true;
    private boolean fullscreen;
    private boolean visible = true;


    @Override
    public int getStatus() {
        // Shares retryCount with getRetryCount, while setStatus writes timeoutMs, so
        // setRetryCount(3) followed by setStatus(7) leaves getStatus at 3.
        return retryCount;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public boolean isVisible() {
        // Reports muted, set through Builder.setMuted.
        return muted;
    }

    @Override
    public boolean isEnabled() {
        // Reports looping, set through Builder.setLooping.
        return looping;
    }

    @Override
    public boolean isRunning() {
        // autoPlay starts true in both construction paths and nothing here changes it, so this
        // returns true.
        return autoPlay;
    }

    @Override
    public boolean isPending() {
        // fullscreen has no setter that stores a value, because the Builder's deprecated one
        // ignores its argument, so this returns false.
        return fullscreen;
    }

    @Override
    public boolean isFinished() {
        // Backed by visible, which starts true and is changed by setChecked or Builder.setVisible.
        return visible;
    }

    @Override
    public void setStatus(int value) {
        timeoutMs = value;


    }

    @Override
    public void setRetryCount(int priority2) {
        retryCount = priority2;

    }

    @Override
    public void setChecked(boolean value) {
        visible = value;


    }


    public PlayerSettingsImpl() {


    }

    /**
     * Copies every Builder field, including ones no getter exposes.
     */
    private PlayerSettingsImpl(Builder builder) {
        retryCount = builder.retryCount;
        timeoutMs = builder.timeoutMs;
        muted = builder.muted;
        looping = builder.looping;
        payload = builder.payload;
        debug = builder.debug;
        priority = builder.priority;
        options = builder.options;
        listener = builder.listener;
        autoPlay = builder.autoPlay;
        fullscreen = builder.fullscreen;
        visible = builder.visible;
    }



    public static final class Builder {
        private int retryCount;
        private int timeoutMs;
        private boolean muted;
        private boolean looping;
        private Object payload;
        private boolean debug;
        private int priority;
        private JSONObject options;
        private Object listener;
        private boolean autoPlay = true;
        private boolean fullscreen;
        private boolean visible = true;

        public Builder setRetryCount(int retryCount) {
            this.retryCount = retryCount;

            return this;
        }

        public Builder setTimeoutMs(int timeoutMs) {
            this.timeoutMs = timeoutMs;

            return this;
        }

        public Builder setPayload(Object payload) {
            this.payload = payload;

            return this;
        }

        /**
         * Ignores its argument and leaves fullscreen unchanged; returns this so chaining still
         * works.
         */
        @Deprecated
        public Builder setFullscreenDeprecated(boolean fullscreen) {
            return this;
        }



        public Builder setMuted(boolean muted) {
            this.muted = muted;

            return this;
        }


        public Builder setLooping(boolean looping) {
            this.looping = looping;

            return this;
        }

        public Builder setVisible(boolean visible) {
            this.visible = visible;

            return this;
        }

        public Builder setDebug(boolean debug) {
            this.debug = debug;

            return this;
        }


        public PlayerSettingsImpl build() {
            return new PlayerSettingsImpl(this);
        }
    }
}
