package download.model;

import org.json.JSONObject;

/**
 * The event side of an ad download (tag, refer, v3 flag and the like). ResourceInfo and the
 * deprecated DownloadSettings implement it; each implements its own half, so the members only one
 * of them has answer the Java default for the other. The event names callers read are the
 * getters the builders fill: tag = getUrl, refer = getName, v3 = isPremium.
 */
public interface AdEvent {
    String getName();

    String getUrl();

    String getPath();

    String getMimeType();

    String getDescription();

    Object getTag();

    default void setName(String name) {
    }

    default void setVersion(int version) {
    }

    default String getHash() {
        return null;
    }

    default String getAuthor() {
        return null;
    }

    default String getThumbnail() {
        return null;
    }

    default String getCoverUrl() {
        return null;
    }

    default int getVersion() {
        return 0;
    }

    default boolean isCached() {
        return false;
    }

    default boolean isPremium() {
        return false;
    }

    default JSONObject getMetadata() {
        return null;
    }

    default JSONObject getExtras() {
        return null;
    }

    default String getFolder() {
        return null;
    }

    default String getFileName() {
        return null;
    }

    default String getCookie() {
        return null;
    }

    default boolean isWifiOnly() {
        return false;
    }

    default boolean isResumable() {
        return false;
    }

    default void setPriority(int priority) {
    }

    default void setCookie(String cookie) {
    }

    default String getEtag() {
        return null;
    }

    default int getRetryCount() {
        return 0;
    }

    default JSONObject getExtraJson() {
        return null;
    }

    default JSONObject getExtraInfo() {
        return null;
    }

    default String getEventTag() {
        return getUrl();
    }

    default String getEventRefer() {
        return getName();
    }

    default boolean isV3Event() {
        return isPremium();
    }

    /** The download scene; 0 when none was given. */
    default int getDownloadMode() {
        return getVersion();
    }
}
