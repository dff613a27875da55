package sdk.download.lib.base.core.depend;

import org.json.JSONObject;

/** Gives the downloader's global settings as JSON. */
public interface SettingsProvider {
    JSONObject getSettings();
}
