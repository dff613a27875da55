/*
 * Holds one download request as a TaskInfo, made either with the public no-arg constructor plus a
 * few chaining setters or with the nested Builder, whose build() copies every builder field into a
 * new instance. Most getters return a field whose name differs from the getter, and several
 * builder setters write to a differently named field, so each value must be traced from setter to
 * getter. isResumable is the only computed getter: it reads the payload and the path field and
 * asks JsonUtils whether the settings enable the patch type. Lists, maps and JSON objects are
 * stored by reference, not copied.
 */
package app.model;

import download.model.TaskInfo;
import download.task.FileRecord;
import download.task.Token;
import downloader.aidl.depend.Stream;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.util.json.JsonUtils;
import sdk.download.core.common.base.setting.DownloadSettings;

public class MediaRequest implements TaskInfo {
    private boolean encrypted;
    private int width;
    private String token;
    private String category;
    private String referer;
    private String filename;
    private FileRecord mediaType;
    private List<String> headerList;
    private JSONObject extras;
    private String language;
    private List<String> keywords;
    private String path;
    private String host;
    private long startTime;
    private Map<String, String> headers;
    private String mimeType;
    private long endTime;
    private long duration;
    /**
     * Built instances also keep this initial 1, because the Builder has no retry-limit field and
     * the private constructor never assigns it; only setMaxAttempts changes it.
     */
    private int retryLimit = 1;
    private boolean resumable;
    private boolean cacheable;
    private boolean seekable = false;
    private String subtitle;
    private String title;
    private int retryDelay;
    private String userAgent;
    private String origin;
    private String quality;
    private JSONObject payload;
    /**
     * Copied from the Builder but read by no method here.
     */
    @Deprecated
    private boolean legacyFlag;
    private Stream stream;
    private boolean live;
    private boolean offlineFlag;
    private int priority;
    private Token codec;

    @Override
    public int getId() {
        // Returns priority, which the Builder starts at 2 and offers no setter for, so built
        // instances report 2 while no-arg instances report 0.
        return priority;
    }

    @Override
    public String getUrl() {
        return title;
    }

    @Override
    public String getPath() {
        return subtitle;
    }

    @Override
    public int getPriority() {
        // Reports width, which Builder.setWidth fills.
        return width;
    }

    @Override
    public Token getResumeController() {
        return codec;
    }

    @Override
    public Stream getFlags() {
        return stream;
    }

    @Override
    public boolean isWifiOnly() {
        return live;
    }

    @Override
    public boolean isResumable() {
        // Not stored; computed on each call. True only when the DownloadSettings obtained from the
        // payload is non-null, its apk_update_handler_enable option (default 1) equals 1, and the
        // path field equals application/ttpatch; for example
        // Builder.setMimeType("application/ttpatch") fills path and, with the option at 1, makes
        // this true.
        return JsonUtils.isTtPatchType(DownloadSettings.obtain(getExtraInfo()), getFileName());
    }

    @Override
    public List<String> getHeaders() {
        return headerList;
    }


    @Override
    public JSONObject getExtraJson() {
        return extras;
    }

    @Override
    public int getRetryLimit() {
        return retryLimit;
    }

    /**
     * Only way to change the retry limit after construction; returns this so calls chain.
     */
    public MediaRequest setMaxAttempts(int value) {
        retryLimit = value;
        return this;
    }


    /**
     * The stored value comes back from getBaseUrl.
     */
    public MediaRequest setReferer(String refer) {
        referer = refer;

        return this;
    }

    /**
     * Feeds getUpdatedTime; unlike the other instance setters it returns nothing, so it cannot be
     * chained.
     */
    public void setDuration(long duration2) {
        duration = duration2;
    }


    /**
     * The stored value is what getName returns; withName also routes here.
     */
    public MediaRequest setLanguage(String value) {
        language = value;

        return this;
    }

    /**
     * The value comes back from getEtag, not getUserAgent, which returns the filename field.
     */
    public MediaRequest setUserAgent(String value) {
        userAgent = value;

        return this;
    }

    @Override
    public TaskInfo withName(String value) {
        // Returns this same object, so the TaskInfo result is the mutated receiver, not a copy.
        return this.setLanguage(value);
    }

    @Override
    public List<String> getTags() {
        return keywords;
    }

    @Override
    public String getMimeType() {
        return token;
    }

    @Override
    public long getTotalBytes() {
        // Reports startTime, which Builder.setStartTime fills.
        return startTime;
    }

    @Override
    public String getDescription() {
        return mimeType;
    }

    @Override
    public long getCreatedTime() {
        // endTime has no setter in either class, so this is 0 for every instance made by this
        // code.
        return endTime;
    }

    @Override
    public long getUpdatedTime() {
        // Both MediaRequest.setDuration and Builder.setDuration land here.
        return duration;
    }

    @Override
    public String getFolder() {
        // host is filled by Builder.setToken.
        return host;
    }

    @Override
    public String getFileName() {
        // path is filled by Builder.setMimeType and is also the value isResumable compares.
        return path;
    }

    @Override
    public Map<String, String> getRequestHeaders() {
        return headers;
    }

    @Override
    public boolean isCompleted() {
        // resumable has no setter; it is true on built instances (Builder default) and false on
        // no-arg ones.
        return resumable;
    }

    @Override
    public boolean isPaused() {
        // Backed by cacheable: true by default on built instances, changeable through
        // Builder.setCacheable.
        return cacheable;
    }

    @Override
    public boolean isCancelled() {
        // seekable starts false in both construction paths and nothing assigns it another value,
        // so this returns false.
        return seekable;
    }

    @Override
    public String getEtag() {
        return userAgent;
    }

    @Override
    public String getCookie() {
        return origin;
    }

    @Override
    public JSONObject getExtraInfo() {
        // No setter here assigns payload, so instances made by this code return null.
        return payload;
    }

    @Override
    public boolean isIgnored() {
        return offlineFlag;
    }

    @Override
    public int getRetryCount() {
        // Returns retryDelay, which Builder.setRetryDelay fills.
        return retryDelay;
    }

    @Override
    public String getUserAgent() {
        // Returns the filename field, which Builder.setSubtitle fills.
        return filename;
    }

    @Override
    public boolean isAutoRetry() {
        // encrypted is true on built instances by default and false on no-arg ones;
        // Builder.setEncrypted changes it.
        return encrypted;
    }

    @Override
    public String getTempPath() {
        return category;
    }

    @Override
    public String getBaseUrl() {
        return referer;
    }

    @Override
    public String getSavedName() {
        return quality;
    }

    @Override
    public FileRecord getDownloadParams() {
        return mediaType;
    }


    public MediaRequest() {


    }

    @Override
    public String getName() {
        // language is set by setLanguage, withName or Builder.setFilename.
        return language;
    }


    /**
     * Copies each Builder field by reference; retryLimit is left at its initializer of 1.
     */
    private MediaRequest(Builder builder) {
        startTime = builder.startTime;
        duration = builder.duration;
        encrypted = builder.encrypted;
        width = builder.width;
        category = builder.category;
        referer = builder.referer;
        quality = builder.quality;
        mediaType = builder.mediaType;
        headerList = builder.headerList;
        extras = builder.extras;
        language = builder.language;
        keywords = builder.keywords;
        host = builder.host;
        token = builder.token;
        path = builder.path;
        headers = builder.headers;
        resumable = builder.resumable;
        cacheable = builder.cacheable;
        seekable = builder.seekable;
        payload = builder.payload;
        legacyFlag = builder.legacyFlag;
        userAgent = builder.userAgent;
        origin = builder.origin;
        offlineFlag = builder.offlineFlag;
        retryDelay = builder.retryDelay;
        filename = builder.filename;
        codec = builder.codec;
        live = builder.live;
        stream = builder.stream;
        mimeType = builder.mimeType;
        endTime = builder.endTime;
        priority = builder.priority;
        title = builder.title;
        subtitle = builder.subtitle;
    }


    /**
     * Mutable collector; each build() call yields a separate MediaRequest that shares the same
     * list, map and JSON references as the Builder.
     */
    public static final class Builder {


        private long startTime;
        private long duration;

        private int width;

        /**
         * Defaults here differ from MediaRequest's own initializers: encrypted, resumable,
         * cacheable and legacyFlag start true and priority starts at 2, so a built request and a
         * no-arg one disagree on these values.
         */
        private boolean encrypted = true;
        private String referer;
        private String category;
        private String quality;
        private FileRecord mediaType;
        private List<String> headerList;
        private JSONObject extras;
        private String language;
        private List<String> keywords;
        private String host;
        private String token;
        private String path;
        private Map<String, String> headers;
        private boolean resumable = true;
        private boolean cacheable = true;
        private boolean seekable = false;
        private JSONObject payload;
        @Deprecated
        private boolean legacyFlag = true;
        private String userAgent;
        private String origin;
        private boolean offlineFlag;
        private int retryDelay;
        private String filename;
        private Token codec;
        private boolean live;
        private Stream stream;
        private String mimeType;
        private long endTime;
        private int priority = 2;
        private String title;
        private String subtitle;

        public MediaRequest build() {
            return new MediaRequest(this);
        }

        public Builder setWidth(int width) {
            this.width = width;

            return this;
        }

        public Builder setStartTime(long startTime) {
            this.startTime = startTime;

            return this;
        }


        public Builder setMediaType(FileRecord mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        /**
         * Sets extras, read by getExtraJson, not payload, read by getExtraInfo, so it has no
         * effect on isResumable.
         */
        public Builder setExtras(JSONObject extras) {
            this.extras = extras;
            return this;
        }

        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        public Builder setEncrypted(boolean encrypted) {
            this.encrypted = encrypted;

            return this;
        }


        public Builder setRetryDelay(int delay) {
            retryDelay = delay;
            return this;
        }


        public Builder setDuration(long duration) {
            this.duration = duration;

            return this;
        }


        public Builder setCacheable(boolean cacheable) {
            this.cacheable = cacheable;

            return this;
        }

        public Builder setReferer(String referer) {
            this.referer = referer;

            return this;
        }

        public Builder setQuality(String quality) {
            this.quality = quality;

            return this;
        }

        /**
         * offlineFlag is reported by isIgnored.
         */
        public Builder setOffline(boolean offlineFlag) {
            this.offlineFlag = offlineFlag;
            return this;
        }

        /**
         * Writes language, so the value comes back through getName.
         */
        public Builder setFilename(String filename) {
            this.language = filename;

            return this;
        }

        /**
         * live is reported by isWifiOnly.
         */
        public Builder setLive(boolean live) {
            this.live = live;

            return this;
        }

        /**
         * Writes host, read back by getFolder.
         */
        public Builder setToken(String host) {
            this.host = host;

            return this;
        }


        /**
         * Writes path, read back by getFileName and used by isResumable.
         */
        public Builder setMimeType(String path) {
            this.path = path;

            return this;
        }

        /**
         * Writes filename, read back by getUserAgent.
         */
        public Builder setSubtitle(String subtitle) {
            this.filename = subtitle;

            return this;

        }


    }
}
