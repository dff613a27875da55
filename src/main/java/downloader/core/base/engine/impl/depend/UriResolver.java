package downloader.core.base.engine.impl.depend;

import android.net.Uri;

import downloader.aidl.depend.Stream;

/** Gives the content Uri of a downloaded file. */
public interface UriResolver extends Stream {
    Uri resolveUri(String fileName, String mimeType);
}
