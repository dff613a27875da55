/*
 * Holds download settings as an AdEvent, built either empty through the public constructor or from
 * a Builder whose values the private constructor copies field by field. The getters return those
 * stored fields, except getEtag, getExtraJson and getExtraInfo, which return null, and
 * getRetryCount, which returns 0. setPriority and setCookie leave the object unchanged.
 */
package download.model;

import org.json.JSONObject;

@Deprecated
public class DownloadSettings implements AdEvent {
    private Object tag;
    private String url;
    private String path;
    private String mimeType;
    private String folder;
    private String fileName;
    private String description;
    private String headers;
    private boolean ignored;
    private String priority;
    private String name;
    private boolean wifiOnly;
    private String etag;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public String getFolder() {
        return folder;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getCookie() {
        return cookie;
    }

    @Override
    public Object getTag() {
        return tag;
    }

    @Override
    public boolean isWifiOnly() {
        return wifiOnly;
    }

    private boolean resumable;
    private boolean autoRetry;
    private String userAgent;


    @Override
    public boolean isResumable() {
        return resumable;
    }

    /**
     * Leaves every field at its default, so the string getters return null and isWifiOnly and
     * isResumable return false.
     */
    public DownloadSettings() {
    }

    /**
     * Copies each builder value, tag by reference; a field added to both classes needs its own
     * line here or stays at its default.
     */
    private DownloadSettings(Builder builder) {
        url = builder.url;
        wifiOnly = builder.wifiOnly;
        path = builder.path;
        mimeType = builder.mimeType;
        folder = builder.folder;
        fileName = builder.fileName;
        description = builder.description;
        headers = builder.headers;
        priority = builder.priority;
        cookie = builder.cookie;
        etag = builder.etag;
        tag = builder.tag;
        resumable = builder.resumable;
        ignored = builder.ignored;
        autoRetry = builder.autoRetry;
        userAgent = builder.userAgent;
        name = builder.name;
    }

    /**
     * Declared after the constructors, but still set from the builder and returned by getCookie.
     */
    private String cookie;

    @Override
    public void setPriority(int priority) {

    }

    @Override
    public void setCookie(String cookie) {

    }

    @Override
    public String getEtag() {
        return null;
    }

    @Override
    public int getRetryCount() {
        return 0;
    }

    @Override
    public JSONObject getExtraJson() {
        return null;
    }

    @Override
    public JSONObject getExtraInfo() {
        return null;
    }


    /**
     * Mirrors the fields of the outer class; build hands itself to the private constructor, which
     * reads them.
     */
    public static final class Builder {
        private String url;
        private String path;
        private String mimeType;
        private String fileName;
        private String folder;
        private String description;
        private String headers;
        private String priority;
        private String cookie;
        private String etag;
        private Object tag;
        private boolean resumable;
        private boolean ignored;
        private boolean autoRetry;
        private String userAgent;
        private String name;
        private boolean wifiOnly;

        public Builder() {
        }

        /**
         * Each call makes a new instance, so later builder changes leave earlier results
         * untouched, apart from the state of a shared tag object.
         */
        public DownloadSettings build() {
            return new DownloadSettings(this);
        }
    }
}
