package app.download.sqlite;

import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.HashMap;
import java.util.List;

/** Hears the infos and chunks restored from the database. */
public interface CacheListener {
    void onRestored(HashMap<Integer, DownloadInfo> infos, HashMap<Integer, List<DownloadChunk>> chunks);
}
