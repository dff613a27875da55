/*
 * Receives a result as a status code, type, message and extra JSON.
 */
package download.callback;

import org.json.JSONObject;

public interface ResultCallback {
        void onResult(int status, String type, String message, JSONObject extraJsonObj);

}
