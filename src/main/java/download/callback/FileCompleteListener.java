/*
 * Handles a completed download's URL, save name, file and extra JSON; may throw BaseException.
 */
package download.callback;

import com.ss.android.socialbase.downloader.exception.BaseException;

import java.io.File;

import org.json.JSONObject;

public interface FileCompleteListener {
    void onFileComplete(String url, String saveName, File file, JSONObject extraJson) throws BaseException;
}
