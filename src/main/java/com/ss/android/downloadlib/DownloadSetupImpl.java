/*
 * Implements a chainable configurator: each setter stores its collaborator in AppContextHolder or
 * a registry and returns this. setFailureHandler fills in defaults where the caller left them
 * unset: a settings provider, a notification click handler and a default monitor. It then passes
 * the completed config to DownloadServiceHolder.initialize. The notification handler chooses its
 * open, delete and retry behaviour from per-download settings looked up by download id.
 */
package com.ss.android.downloadlib;

import download.callback.ConditionCheck;
import download.callback.DialogFactory;
import download.callback.HttpRequester;
import download.callback.JsonSource;
import download.callback.PermissionCallback;
import download.callback.PermissionChecker2;
import download.callback.TaskCallback;
import download.task.TaskInfo;
import app.download.model.DownloadModel;
import sdk.download.core.impl.base.condition.EnabledCheckRegistry;
import downloader.aidl.depend.NotificationClickHandler;
import downloader.core.base.engine.impl.depend.Notifier;
import sdk.download.core.common.base.setting.DownloadSettings;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ss.android.downloadlib.clean.AppContextHolder;
import com.ss.android.downloadlib.clean.ModelManager;
import com.ss.android.downloadlib.clean.DownloadOptionsProvider;
import com.ss.android.downloadlib.clean.MarketHelper;
import com.ss.android.downloadlib.utils.AppUtils;
import com.ss.android.socialbase.appdownloader.AppDownloader;
import com.ss.android.socialbase.appdownloader.DownloadHandlerService;
import com.ss.android.socialbase.downloader.downloader.DownloadServiceHolder;
import com.ss.android.socialbase.downloader.downloader.DownloadConfig;
import com.ss.android.socialbase.downloader.downloader.DownloadEventHandler;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;

class DownloadSetupImpl implements DownloadConfigurator {
    @Override
    public DownloadConfigurator setEnabledCheck(@NonNull ConditionCheck condition) {
        // The condition is kept in the holder and also wrapped for the registry. The wrapper calls
        // check() on every query, so the registry sees the current answer, not a snapshot.
        AppContextHolder.setConditionFlag(condition);
        EnabledCheckRegistry.getInstance().setEnabledCheck(new EnabledCheckRegistry.EnabledCheck() {
            @Override
            public boolean isEnabled() {
                return condition.check();
            }
        });
        return this;
    }

    @Override
    public DownloadConfigurator setFailureHandler(DownloadConfig config) {
        // Each default below is applied only when the caller supplied none, so caller values are
        // never overwritten.
        if (config.getDownloadSettingsProvider() == null) {
            config.setSettingsProvider(DownloadOptionsProvider.getOptions());
        }
        if (config.getNotificationClickHandler() == null) {
            config.setNotificationClickHandler(new NotificationClickHandler() {
                @Override
                public boolean onClickOpen(DownloadInfo info) {
                    DownloadSettings settings = DownloadSettings.obtain(info.getId());
                    // With notification_opt_2 set to 1, only status -2 triggers the
                    // notification-click handling, but true is returned for every status.
                    if (settings.getInt("notification_opt_2") == 1) {
                        if (info.getStatus() == -2) {
                            DownloadEventHandler depend = AppDownloader.getInstance().getDownloadEventHandler();
                            Notifier depend2 = DownloadServiceHolder.getInstance(AppContextHolder.getContext()).getNotificationListener(info.getId());
                            DownloadHandlerService.handleNotificationClick(AppContextHolder.getContext(), info, depend, depend2);
                        }
                        return true;
                    }
                    // The open attempt always runs. disable_delete_dialog set to 1 then forces
                    // true: a failed open (false) returns true when the setting is 1 and false
                    // when it is 0.
                    boolean result = tryOpenUrl(info);
                    if (settings.optInt("disable_delete_dialog", 0) == 1) {
                        return true;
                    }
                    return result;
                }

                @Override
                public boolean onClickDelete(DownloadInfo info) {
                    // A null info returns false and cancels no notification.
                    if (info == null) {
                        return false;
                    }
                    DownloadModel model = ModelManager.getInstance().findModel(info);
                    // A download with a known model goes through DownloadDeleter. Otherwise the
                    // task is cleared by package name. The notification is cancelled in both
                    // cases.
                    if (model != null) {
                        DownloadDeleter.delete(model);
                    } else {
                        AppUtils.clearTask(AppContextHolder.getContext(), info.getPackageName());
                    }
                    DownloadNotificationManager.getInstance().cancel(info.getId());
                    return true;
                }

                @Override
                public boolean onClickRetry(DownloadInfo info) {
                    // Retry clicks are never handled here.
                    return false;
                }

                // Ad downloads use the configured jump url, others the market url
                private boolean tryOpenUrl(DownloadInfo info) {
                    String url;
                    PermissionChecker2 permissionChecker = AppContextHolder.getPermissionChecker();
                    // Without a registered permission checker no URL is tried, and the click
                    // counts as not handled.
                    if (permissionChecker != null) {
                        DownloadModel model = ModelManager.getInstance().findModel(info);
                        // A missing model is treated like a non-ad download and gets the market
                        // URL. For ads, the jump URL setting defaults to null, and a null or empty
                        // URL returns false.
                        if (model == null || !model.isAd()) {
                            url = MarketHelper.getMarketUrl(info);
                        } else {
                            url = DownloadSettings.obtain(info.getId()).optString("ad_notification_jump_url", null);
                        }
                        if (!TextUtils.isEmpty(url)) {
                            // The result is whatever the permission checker reports for the URL.
                            return permissionChecker.checkPermission(AppContextHolder.getContext(), url);
                        }
                        return false;
                    }
                    return false;
                }
            });
        }
        if (config.getDownloadMonitors().isEmpty()) {
            // The default handler is added only to an empty monitor list, so caller-supplied
            // monitors are kept unchanged.
            config.getDownloadMonitors().add(new DefaultDownloadHandler());
        }
        // Initialization comes last so the service receives the config with all defaults already
        // filled in.
        DownloadServiceHolder.initialize(config);
        return this;
    }

    @Override
    public DownloadConfigurator setDialogFactory(@NonNull DialogFactory factory) {
        // Like the setters below, this only stores the value in AppContextHolder and returns this
        // for chaining. A later call replaces the earlier value.
        AppContextHolder.setDialogFactory(factory);
        return this;
    }

    @Override
    public DownloadConfigurator setTaskInfo(@NonNull TaskInfo info) {
        AppContextHolder.setTaskInfo(info);
        return this;
    }

    @Override
    public DownloadConfigurator setHttpRequester(@NonNull HttpRequester requester) {
        AppContextHolder.setHttpRequester(requester);
        return this;
    }

    @Override
    public DownloadConfigurator setTaskCallback(@NonNull TaskCallback callback) {
        AppContextHolder.setTaskCallback(callback);
        return this;
    }

    @Override
    public DownloadConfigurator setPermissionCallback(@NonNull PermissionCallback callback) {
        AppContextHolder.setPermissionCallback(callback);
        return this;
    }

    @Override
    public DownloadConfigurator setJsonSource(@NonNull JsonSource source) {
        AppContextHolder.setJsonSource(source);
        return this;
    }

    @Override
    public DownloadConfigurator setName(String name) {
        AppContextHolder.setName(name);
        return this;
    }
}
