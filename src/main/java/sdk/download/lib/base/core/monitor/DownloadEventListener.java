package sdk.download.lib.base.core.monitor;

import org.json.JSONObject;

/** Receives the downloader's global events and errors. */
public interface DownloadEventListener {
    void onEvent(int code, String category, JSONObject eventData);

    void onError(int code, String category, JSONObject errorData);
}
