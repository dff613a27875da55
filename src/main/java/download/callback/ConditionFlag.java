package download.callback;

import download.callback.ConditionCheck;
import download.callback.TaskCallback;
import download.callback.HttpRequester;
import download.callback.JsonSource;
import download.callback.PermissionCallback;
import download.callback.DialogFactory;
import sdk.download.api.core.setup.data.ReportHandler;

import androidx.annotation.NonNull;

import com.ss.android.socialbase.downloader.downloader.OooO0OO_2;

/**
 * Fluent configuration: every setter returns a ConditionFlag, so calls can be chained in one
 * expression.
 */
public interface ConditionFlag {
    ConditionFlag setEnabledCheck(@NonNull ConditionCheck check);

    ConditionFlag setFailureHandler(OooO0OO_2 handler);

    ConditionFlag setDialogFactory(@NonNull DialogFactory factory);

    ConditionFlag setErrorReporter(@NonNull ReportHandler handler);

    ConditionFlag setHttpRequester(@NonNull HttpRequester requester);

    ConditionFlag setTaskCallback(@NonNull TaskCallback callback);

    ConditionFlag setPermissionCallback(@NonNull PermissionCallback callback);

    ConditionFlag setJsonSource(@NonNull JsonSource source);

    ConditionFlag setName(String name);
}
