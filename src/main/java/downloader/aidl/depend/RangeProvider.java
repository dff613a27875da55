package downloader.aidl.depend;

import org.json.JSONObject;

/**
 * The task's monitor dependency: gives the status codes it wants reported, and keeps its
 * configuration as JSON.
 */
public interface RangeProvider {
    int[] getRanges();

    void applyConfig(JSONObject config);

    String getConfig();
}
