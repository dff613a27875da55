package sdk.download.lib.base.core.constants;

import org.json.JSONObject;

/** Values shared by the downloader: the settings used when no provider is set and the kllk key. */
public class DownloadConstants {
    public static final JSONObject DEFAULT_SETTINGS = new JSONObject();
    public static volatile String kllkValue;
    public static volatile String kllkUpper;
}
