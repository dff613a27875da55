package com.bytedance.embedapplog;

import org.json.JSONObject;

/**
 * Where the host keeps the AB config (AppLog.abConfigSaver); told each answer and whether it changed.
 */
public interface AbConfigSaver {

	void saveAbConfig(boolean changed, JSONObject config);
}
