/*
 * Produces the downloader's dialogs: showDialog displays one from a type code, message, drawable
 * and flags, with nullable context and task, while createDialog builds one from DialogParams and
 * returns it.
 */
package download.callback;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import download.task.DialogParams;
import download.model.TaskInfo;

public interface DialogFactory {
    void showDialog(int type, @Nullable Context context, @Nullable TaskInfo info, String message, Drawable drawable, int flags);
    Dialog createDialog(@NonNull DialogParams params);
}
