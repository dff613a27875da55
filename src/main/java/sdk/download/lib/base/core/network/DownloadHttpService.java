package sdk.download.lib.base.core.network;

import com.ss.android.socialbase.downloader.model.KeyValuePair;

import java.io.IOException;
import java.util.List;

import sdk.download.core.engine.common.network.Response2;

/** Opens the GET connection of a download, with the given request headers. */
public interface DownloadHttpService {
    Response2 downloadWithConnection(int downloadId, String url, List<KeyValuePair> headers) throws IOException;
}
