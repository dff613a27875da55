package com.ss.android.downloadlib.clean;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import app.download.model.DownloadModel;

import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import download.model.AdEvent;
import download.model.DownloadFlags;
import download.model.TaskInfo;

/**
 * The ad downloads by id: the parts the click handlers bind, and the download records, which are
 * also kept in shared preferences so they outlive the process.
 */
public class ModelManager {
    private static final String PREFS = "sp_ad_download_models";
    private static final ModelManager INSTANCE = new ModelManager();
    private final Map<Long, TaskInfo> taskInfos = new ConcurrentHashMap<>();
    private final Map<Long, AdEvent> events = new ConcurrentHashMap<>();
    private final Map<Long, DownloadFlags> flags = new ConcurrentHashMap<>();
    private final Map<Long, DownloadModel> models = new ConcurrentHashMap<>();

    public static ModelManager getInstance() {
        return INSTANCE;
    }

    /** Kept under its id, TaskInfo.getTotalBytes(). */
    public void putModel(TaskInfo info) {
        if (info != null) {
            taskInfos.put(info.getTotalBytes(), info);
        }
    }

    public void putEvent(long id, AdEvent event) {
        if (event != null) {
            events.put(id, event);
        }
    }

    public void putFlags(long id, DownloadFlags downloadFlags) {
        if (downloadFlags != null) {
            flags.put(id, downloadFlags);
        }
    }

    public TaskInfo getTaskInfo(long id) {
        return taskInfos.get(id);
    }

    /** Never null; the parts not bound under the id are null. */
    public DownloadBundle getBundle(long id) {
        return new DownloadBundle(id, taskInfos.get(id), events.get(id), flags.get(id));
    }

    /** Drops the bound parts; the download record stays. */
    public void remove(long id) {
        taskInfos.remove(id);
        events.remove(id);
        flags.remove(id);
    }

    public void putDownloadModel(DownloadModel model) {
        if (model != null) {
            models.put(model.getId(), model);
            save(model);
        }
    }

    public DownloadModel getModelById(long id) {
        return models.get(id);
    }

    public DownloadModel getDownloadModel(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        for (DownloadModel model : models.values()) {
            if (url.equals(model.getDownloadUrl())) {
                return model;
            }
        }
        return null;
    }

    /** The record of a download: by its download id, else by its URL. */
    public DownloadModel findModel(DownloadInfo info) {
        if (info == null) {
            return null;
        }
        for (DownloadModel model : models.values()) {
            if (model.getDownloadId() == info.getId()) {
                return model;
            }
        }
        return getDownloadModel(info.getUrl());
    }

    public void save(DownloadModel model) {
        SharedPreferences prefs = prefs();
        if (model != null && prefs != null) {
            prefs.edit().putString(String.valueOf(model.getId()), model.toJson().toString()).apply();
        }
    }

    /** Reads the saved records back; a record that does not parse is skipped. */
    public void loadModels() {
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            return;
        }
        for (Object value : prefs.getAll().values()) {
            try {
                DownloadModel model = DownloadModel.fromJson(new JSONObject(String.valueOf(value)));
                models.put(model.getId(), model);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static SharedPreferences prefs() {
        Context context = AppContextHolder.getContext();
        return context == null ? null : context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
