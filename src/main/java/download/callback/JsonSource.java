/*
 * Supplies an extra JSONObject on demand through a single getter.
 */
package download.callback;

import org.json.JSONObject;

public interface JsonSource {
    JSONObject getExtraJson();
}
