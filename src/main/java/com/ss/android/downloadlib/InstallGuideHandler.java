/*
 * Before an install proceeds, may launch a delegate activity and then an install-guide dialog for
 * the download's model. The continuation runs once both steps are done or skipped. intercept wraps
 * the downloader's InterceptCallback in an InstallGuideCallback, so callback.proceed() fires only
 * after that chain completes.
 */
package com.ss.android.downloadlib;

import androidx.annotation.NonNull;

import com.ss.android.downloadlib.activity.TTDelegateActivity;
import com.ss.android.downloadlib.clean.ModelManager;
import com.ss.android.downloadlib.guide.install.InstallGuideCallback;
import com.ss.android.socialbase.appdownloader.InstallInterceptor;
import com.ss.android.socialbase.appdownloader.InterceptCallback;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.download.model.DownloadModel;

public class InstallGuideHandler implements InstallInterceptor {

    private void handleInstallGuide(DownloadInfo info, @NonNull InstallGuideCallback onContinue) {
        DownloadModel model = ModelManager.getInstance().findModel(info);
        // The dialog is shown only when both isGuideAllowed and isGuideShown are true for the
        // model; in every other case onContinue runs at once.
        boolean installGuideEnabled = InstallGuideChecker.isGuideAllowed(model);
        boolean isAppInstalled = InstallGuideChecker.isGuideShown(model);
        if (installGuideEnabled && isAppInstalled) {
            InstallGuideDialog.show(model, new InstallGuideCallback() {
                @Override
                public void onComplete() {
                    onContinue.onComplete();
                }
            });
            return;
        }
        onContinue.onComplete();
    }

    @Override
    public void intercept(DownloadInfo info, final InterceptCallback callback) {
        checkAndShowGuide(info, new InstallGuideCallback() {
            @Override
            public void onComplete() {
                callback.proceed();
            }
        });
    }

    public void checkAndShowGuide(final DownloadInfo info, @NonNull final InstallGuideCallback onContinue) {
        DownloadModel model = ModelManager.getInstance().findModel(info);

        // A null model skips the delegate activity, and the guide step runs straight away.
        if (model != null && DelegateActivityChecker.shouldDelegate(model)) {
            TTDelegateActivity.launch(model, new InstallGuideCallback() {
                @Override
                public void onComplete() {
                    // handleInstallGuide looks the model up again rather than reusing this lookup.
                    handleInstallGuide(info, onContinue);
                }
            });
        } else {
            handleInstallGuide(info, onContinue);
        }
    }
}
