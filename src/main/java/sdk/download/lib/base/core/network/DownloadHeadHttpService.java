package sdk.download.lib.base.core.network;

import com.ss.android.socialbase.downloader.model.KeyValuePair;

import java.io.IOException;
import java.util.List;

import downloader.network.Connection;

/** Sends a HEAD request and gives its response. */
public interface DownloadHeadHttpService {
    Connection getHeadConnection(String url, List<KeyValuePair> headers) throws IOException;
}
