/*
 * Callback contract that reports an action's outcome with its parameters, result and extended JSON
 * data.
 */
package app.downloader.callback;

import org.json.JSONObject;

public interface ResultCallback {
    void onResult(String action, JSONObject param, JSONObject result, JSONObject extended);
}
