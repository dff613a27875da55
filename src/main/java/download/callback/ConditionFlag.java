/*
 * Configures a component through chained setters, each returning a ConditionFlag so calls follow
 * one another in one expression. It registers a condition check, failure handler, dialog factory,
 * error reporter, HTTP requester, task callback, permission callback, JSON source and name.
 */
package download.callback;

import download.callback.ConditionCheck;
import download.callback.TaskCallback;
import download.callback.HttpRequester;
import download.callback.JsonSource;
import download.callback.PermissionCallback;
import download.callback.DialogFactory;

import androidx.annotation.NonNull;

import com.ss.android.socialbase.downloader.downloader.DownloadConfig;

public interface ConditionFlag {
    ConditionFlag setEnabledCheck(@NonNull ConditionCheck check);

    ConditionFlag setFailureHandler(DownloadConfig handler);

    ConditionFlag setDialogFactory(@NonNull DialogFactory factory);

    ConditionFlag setErrorReporter(@NonNull ErrorReporter handler);

    ConditionFlag setHttpRequester(@NonNull HttpRequester requester);

    ConditionFlag setTaskCallback(@NonNull TaskCallback callback);

    ConditionFlag setPermissionCallback(@NonNull PermissionCallback callback);

    ConditionFlag setJsonSource(@NonNull JsonSource source);

    ConditionFlag setName(String name);
}
