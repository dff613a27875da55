package com.bytedance.embedapplog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One OAID fetch as OaidFetcher stores it: the id, the request id kept across fetches, the
 * tracking-limited flag, how long the query took, when it ended, how many fetches gave an id, and
 * the Huawei id service's version.
 */
final class OaidModel {
    final String id;
    final String requestId;
    final Boolean isTrackLimited;
    final long takeMs;
    final long time;
    final int failCount;
    final Long hwIdVersionCode;

    OaidModel(String id, String requestId, Boolean isTrackLimited, long takeMs, long time, int failCount, Long hwIdVersionCode) {
        this.id = id;
        this.requestId = requestId;
        this.isTrackLimited = isTrackLimited;
        this.takeMs = takeMs;
        this.time = time;
        this.failCount = failCount;
        this.hwIdVersionCode = hwIdVersionCode;
    }

    /**
     * The fields as the header's "oaid" object carries them, unknown ones left out; "id" is the
     * OAID.
     */
    Map<String, String> getApiMap() {
        Map<String, String> map = new HashMap<>();
        OaidFetcher.putIfNotNull(map, "id", id);
        OaidFetcher.putIfNotNull(map, "req_id", requestId);
        OaidFetcher.putIfNotNull(map, "is_track_limited", isTrackLimited != null ? String.valueOf(isTrackLimited) : null);
        OaidFetcher.putIfNotNull(map, "take_ms", String.valueOf(takeMs));
        OaidFetcher.putIfNotNull(map, "time", String.valueOf(time));
        OaidFetcher.putIfNotNull(map, "query_times", String.valueOf(failCount));
        OaidFetcher.putIfNotNull(map, "hw_id_version_code", hwIdVersionCode != null ? String.valueOf(hwIdVersionCode) : null);
        return map;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        OaidFetcher.putSafely(json, "id", id);
        OaidFetcher.putSafely(json, "req_id", requestId);
        OaidFetcher.putSafely(json, "is_track_limited", isTrackLimited);
        OaidFetcher.putSafely(json, "take_ms", takeMs);
        OaidFetcher.putSafely(json, "time", time);
        OaidFetcher.putSafely(json, "query_times", failCount);
        OaidFetcher.putSafely(json, "hw_id_version_code", hwIdVersionCode);
        return json;
    }

    static OaidModel fromJson(JSONObject json) {
        return new OaidModel(json.optString("id", null), json.optString("req_id", null),
                json.has("is_track_limited") ? json.optBoolean("is_track_limited") : null,
                json.optLong("take_ms"), json.optLong("time"), json.optInt("query_times"),
                json.has("hw_id_version_code") ? json.optLong("hw_id_version_code") : null);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
