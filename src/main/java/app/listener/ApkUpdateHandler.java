/*
 * Declares three hooks a download flow can delegate to: one takes a request URI with task info, ad
 * event and flags, one takes a download id, message, listener and type, and one builds a Dialog
 * from these inputs.
 */
package app.listener;

import download.model.AdEvent;
import download.model.DownloadFlags;
import download.model.DownloadListener;
import download.model.TaskInfo;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;

public interface ApkUpdateHandler {

    boolean handleUpdate(Context context, Uri downloadRequestUri, TaskInfo taskInfo, AdEvent adEvent, DownloadFlags downloadFlags);

    boolean handleDownloadResult(Context context, long id, String message, DownloadListener downloadListener, int type);

    Dialog createDialog(Context context, String message, boolean canCancel, TaskInfo taskInfo, AdEvent adEvent, DownloadFlags downloadFlags, DownloadListener downloadListener, int eventsInfo);
}
