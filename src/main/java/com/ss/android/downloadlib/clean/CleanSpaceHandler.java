/*
 * Decides, before a download starts, whether free storage can hold the package, and tries to make
 * room when it cannot. prepareDownload is the entry point. It finds or creates the DownloadModel
 * for the bundle's URL. Then it either checks space at once with a known size, or asks a
 * preconnect for the content-length header and checks when that answers. A delayed task on the
 * same handler continues the download if no check has begun by then. The cleanStarted flag is
 * shared by these paths: the preconnect answer and the delayed task each return if it is already
 * set, so only one of them reaches the download. checkSpaceAndDownload cleans quietly first, falls
 * back to a clean-space dialog, and posts the action callback unless a dialog was shown.
 */
package com.ss.android.downloadlib.clean;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.ss.android.downloadlib.DownloadEventReporter;
import com.ss.android.downloadlib.clean.space.CleanSpaceCallback;
import com.ss.android.downloadlib.clean.space.CleanSpaceCallbackRegistry;
import com.ss.android.downloadlib.clean.space.SpaceCleaner;
import com.ss.android.downloadlib.util.DownloadExtras;
import com.ss.android.downloadlib.utils.DownloadUtils;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import app.download.model.DownloadModel;
import app.download.engine.core.base.network.PreconnectCallback;
import app.download.preconnect.Preconnector;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class CleanSpaceHandler
{
    /**
     * Handler that receives the posted action callback and the delayed fallback task; supplied by
     * the constructor.
     */
    private Handler handler;
    /**
     * Supplies taskInfo, downloadConfig and marketOptions to prepareDownload, so setCallback must
     * be called before prepareDownload gets past its early returns.
     */
    private DownloadBundle callback;
    /**
     * Set once a space check or the timeout fallback has taken over the current attempt; each
     * prepareDownload that gets past its early returns resets it to false.
     */
    private AtomicBoolean cleanStarted = new AtomicBoolean(false);
    
    /**
     * Cleared at the start of every prepareDownload; otherwise changed only through setProcessing
     * and read through isProcessing.
     */
    private AtomicBoolean processing = new AtomicBoolean(false);
    
    CleanSpaceHandler(Handler handler)
    {
        this.handler = handler;
    }
    
    /**
     * Writes the needed and available byte counts into the caller's extra object itself, so a
     * later downloadAfterQuietClean event built on the same object carries these fields too.
     */
    private void sendNoSpaceEvent(DownloadModel model, JSONObject extra, long totalSize, long available)
    {
        try
        {
            extra.putOpt("available_space", available);
            extra.putOpt("apk_download_need_size", totalSize);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        DownloadEventReporter.getInstance().sendEvent("clean_space_no_enough_for_download", extra, model);
    }

    /**
     * Returns the value of the first header whose key equals content-length, ignoring case. It
     * gives 0 for null or empty headers, a missing key, or a value that is not a long, since the
     * parse exception is caught. Example: {"Content-Length": "1048576"} yields 1048576.
     */
    private long parseContentLength(Map<String, String> headers) {
        long apkSize = 0;
        try {
            if (headers != null && headers.size() != 0){
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if ("content-length".equalsIgnoreCase(key)) {
                        apkSize = Long.parseLong(value);
                        return apkSize;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apkSize;
    }

    /**
     * putOpt ignores a null value, so a null argument produces an empty object rather than an
     * exception.
     */
    public static JSONObject buildInstallParams(String installParams)
    {
        JSONObject extra = new JSONObject();
        try
        {
            extra.putOpt("clean_space_install_params", installParams);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return extra;
    }



    /**
     * Cleans only if the feature is enabled for this count, a clean manager exists, and that
     * manager reports canClean.
     */
    public static void cleanIfNeeded(int clickInstallTimes) {
        if (!DownloadExtras.isCleanSpaceEnabled(clickInstallTimes)) {
            return;
        }
        if (AppContextHolder.getCleanManager() != null) {
            if (AppContextHolder.getCleanManager().canClean()) {
                AppContextHolder.getCleanManager().clean();
            }
        }
    }
    
    private void checkSpaceAndDownload(final int clickInstallTimes, final String downloadUrl, long totalApkSize, DownloadModel model, long startDownloadSize, DownloadClickHandler.ActionCallback ActionCallback)
    {
        boolean dialogShowed = false;
        // Set synchronously so the fallback task that prepareDownload posts afterwards sees it and
        // does not start the download a second time.
        this.cleanStarted.set(true);
        JSONObject extra = null;
        // A size of 0 or less, such as when the preconnect found no length, skips every check and
        // goes straight to posting the action.
        if (totalApkSize > 0)
        {
            extra = new JSONObject();
            try
            {
                extra.putOpt("apk_size", totalApkSize);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            long needReserveSize = DownloadExtras.getReserveSize(clickInstallTimes);
            double deltaCoeffctor = DownloadExtras.getSpaceCoefficient(clickInstallTimes);
            // Example: apk 100 MB, coefficient 0.5, reserve 20 MB, 30 MB already downloaded gives
            // 1.5 × 100 + 20 − 30 = 140 MB needed. longValue drops any fractional byte.
            long totalSize = Double.valueOf((deltaCoeffctor + 1) * totalApkSize).longValue() + needReserveSize - startDownloadSize;
            long availableSpace = getAvailableSpace();
            boolean needClean = availableSpace < totalSize;
            if (needClean)
            {
                sendNoSpaceEvent(model, extra, totalSize, availableSpace);
                // A quiet clean is tried first; space is measured again afterwards to decide
                // whether the dialog is still needed.
                quietClean(model);
                long availableAfterClean = getAvailableSpace();
                needClean = availableAfterClean < totalSize;
                if (needClean)
                {
                    model.setPendingDialog(true);
                    String downloadId = model.getDownloadUrl();
                    // The registration key is the model's URL; the next prepareDownload
                    // unregisters the same key before a new attempt.
                    CleanSpaceCallbackRegistry.getInstance().register(downloadId, new CleanSpaceCallback() {
                    });
                    boolean succeed = showCleanDialog(clickInstallTimes, model, downloadUrl, totalSize);
                    // Only a dialog that was actually shown holds the action back; if
                    // showCleanDialog returns false, the action is still posted below.
                    if (succeed)
                    {
                        model.setDeepLink(true);
                        dialogShowed = true;
                    }
                }else {
                    // Passes the reading taken before the quiet clean, so the reported size is the
                    // space that clean freed.
                    downloadAfterQuietClean(model, extra, availableSpace, availableAfterClean);
                }
            }
        }
        // Posted rather than called directly, so onAction runs on the handler's looper whichever
        // thread reached this point.
        if (!dialogShowed) {
            final DownloadClickHandler.ActionCallback callback = ActionCallback;
            handler.post(new Runnable()
            {
                public void run()
                {
                    callback.onAction();
                }
            });
        }
    }
    
    /**
     * Measures free space before and after clearing the manager's data, download cache and temp
     * files. Cached APK files are cleared only when the model's extras allow it. The difference is
     * reported as quite_clean_size.
     */
    private static void quietClean(DownloadModel model)
    {
        long availableSpace = getAvailableSpace();
        if(AppContextHolder.getCleanManager()!=null){
            AppContextHolder.getCleanManager().cleanQuietly();
        }
        SpaceCleaner.cleanDownloadCache();
        SpaceCleaner.cleanTempFiles();
        if(DownloadExtras.shouldCleanApkFiles(model.getExtras())){
            SpaceCleaner.cleanApkFiles(AppContextHolder.getContext());
        }
        long availableAfterClean = getAvailableSpace();
        JSONObject extra = new JSONObject();
        try
        {
            extra.putOpt("quite_clean_size", availableAfterClean - availableSpace);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        DownloadEventReporter.getInstance().sendEvent("clean_quite_finish", extra, model);
    }
    
    /**
     * With a null callback nothing is requested, and only prepareDownload's delayed task can
     * continue the download.
     */
    private void fetchContentLength(final String downloadUrl, final DownloadModel model, final DownloadClickHandler.IdCallback callback)
    {
        if (callback == null)
        {
            return;
        }
        Preconnector.preconnect(downloadUrl , new PreconnectCallback()
        {
            @Override
            public void onResult(Map<String, String> headers)
            {
                // If the timeout task has already resumed the download, the late answer is
                // dropped.
                if (cleanStarted.get()){
                    return;
                }
                cleanStarted.set(true);
                long apkSize = parseContentLength(headers);
                if (apkSize > 0)
                {
                    JSONObject extra = new JSONObject();
                    try
                    {
                        extra.putOpt("apk_size", apkSize);
                        extra.putOpt("available_space", getAvailableSpace());
                    } catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                // An apkSize of 0 is still passed on; checkSpaceAndDownload then skips the space
                // checks and simply posts the action.
                callback.onId(apkSize);
            }
        });
    }
    
    /**
     * Returns false when the feature is off or no clean manager exists. In the second case it
     * first reports a cleanspace_window_show event with show_dialog_result set to 3.
     */
    private boolean showCleanDialog(int clickInstallTimes, @NonNull DownloadModel model, String downloadUrl, long totalSize)
    {
        if (!DownloadExtras.isCleanSpaceEnabled(clickInstallTimes)) {
            return false;
        }
        if(AppContextHolder.getCleanManager()!=null){
            return AppContextHolder.getCleanManager().showCleanSpaceDialog(clickInstallTimes,downloadUrl,true,totalSize);
        }else{
            JSONObject extra = new JSONObject();
            try
            {
                extra.putOpt("show_dialog_result", 3);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            DownloadEventReporter.getInstance().sendEvent("cleanspace_window_show", extra, model);
        }
        return false;
    }
    
    /**
     * Uses the id as the click count and the URL as the registry key. The callback is registered
     * only when the dialog was actually shown.
     */
    public static boolean tryShowCleanDialog(DownloadInfo downloadModel, long apkSize) {
        int clickInstallTimes = downloadModel.getId();
        if (!DownloadExtras.isCleanSpaceEnabled(clickInstallTimes)) {
            return false;
        }
        boolean showed = false;
        if(AppContextHolder.getCleanManager()!=null){
            showed = AppContextHolder.getCleanManager().showCleanSpaceDialog(clickInstallTimes,downloadModel.getUrl(),false,apkSize);
            if(showed){
                CleanSpaceCallbackRegistry.getInstance().register(downloadModel.getUrl(), new CleanSpaceCallback()
                {
                });
            }
        }
        return showed;
    }

    
    /**
     * Marks the model to install after cleaning and saves it through ModelManager before
     * reporting. The extra object already holds apk_size and the fields added by sendNoSpaceEvent.
     */
    private void downloadAfterQuietClean(DownloadModel model, JSONObject extra, long availableBefore, long availableAfter)
    {
        model.setInstallAfterCleanSpace(true);
        ModelManager.getInstance().save(model);
        try
        {
            extra.putOpt("quite_clean_size", availableAfter - availableBefore);
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        DownloadEventReporter.getInstance().sendEvent("cleanspace_download_after_quite_clean", extra, model);
    }
    
    /**
     * Returns 0 when no clean manager is registered.
     */
    public static long getCleanableSize() {
        if(AppContextHolder.getCleanManager()!=null) {
            return AppContextHolder.getCleanManager().getCleanableSize();
        }
        return 0;
    }
    
    private static long getAvailableSpace() {
        // Read fresh on every call, so before-and-after readings differ by whatever a clean freed
        // in between.
        long validSpace = DownloadUtils.getAvailableSpaceBytes(0);
        return validSpace;
    }
    
    void prepareDownload(final int clickInstallTimes, final long downloadSize, final long totalApkSize, final DownloadClickHandler.ActionCallback actionCallback)
    {
        // Cleared even on the early returns below.
        processing.set(false);
        // With no callback, nothing is scheduled and the download is not continued from here.
        if (actionCallback == null) {
            return;
        }
        
        boolean isShow = DownloadExtras.isCleanSpaceEnabled(clickInstallTimes);
        
        // When clean-space or clean-before-download is off, the action runs synchronously on the
        // caller's thread and no fallback task is posted.
        if (!isShow)
        {
            actionCallback.onAction();
            return;
        }
        
        if (!DownloadExtras.isCleanBeforeDownloadEnabled(clickInstallTimes))
        {
            actionCallback.onAction();
            return;
        }
        long timeoutMillis = DownloadExtras.getPreconnectTimeout(clickInstallTimes);
        
        // Reset so this attempt's preconnect answer and fallback task start unclaimed.
        cleanStarted.set(false);
        final String downloadUrl = this.callback.taskInfo.getDownloadUrl();
        // Reuses the model cached under this URL; otherwise it creates one with 0 as the last
        // argument and stores it for later lookups.
        DownloadModel model = ModelManager.getInstance().getDownloadModel(downloadUrl);
        if (model == null)
        {
            model = new DownloadModel(this.callback.taskInfo, this.callback.downloadConfig, this.callback.marketOptions, 0);
            ModelManager.getInstance().putDownloadModel(model);
        }
        // Clears a deep-link flag that a dialog from an earlier attempt may have set.
        model.setDeepLink(false);
        if(AppContextHolder.getCleanManager() != null){
            AppContextHolder.getCleanManager().setCurrentId(model.getId());
        }
        CleanSpaceCallbackRegistry.getInstance().unregister(model.getDownloadUrl());
        final DownloadModel model2 = model;
        // Stays 0 unless the preconnect path is taken, so the fallback task otherwise runs on the
        // handler's next turn.
        long preGetContentTimeout = 0;
        boolean enablePregetLength = DownloadExtras.isPreconnectEnabled(clickInstallTimes);
        if (totalApkSize > 0)
        {
            // With a known size the check runs now and sets cleanStarted, so the fallback task
            // below returns without acting.
            checkSpaceAndDownload(clickInstallTimes, downloadUrl, totalApkSize, model2, downloadSize, actionCallback);
        }
        else if (enablePregetLength)
        {
            // The fallback waits this long for the preconnect; whichever of the two sets
            // cleanStarted first proceeds.
            preGetContentTimeout = timeoutMillis;
            
            fetchContentLength(downloadUrl, model2, new DownloadClickHandler.IdCallback()
            {
                @Override
                public void onId(long apkSize)
                {
                    checkSpaceAndDownload(clickInstallTimes, downloadUrl, apkSize, model2, downloadSize, actionCallback);
                }
            });
        }
        // 超时后若检查仍未开始，直接继续下载
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                // When there is no size and preconnect is disabled, this task is the only route to
                // onAction.
                if (cleanStarted.get()) {
                    return;
                }
                cleanStarted.set(true);
                actionCallback.onAction();
            }
        }, preGetContentTimeout);
    }
    
    /**
     * Must be set before prepareDownload, which reads the task info, config and market options
     * from it.
     */
    public void setCallback(DownloadBundle callback)
    {
        this.callback = callback;
    }
    
    public boolean isProcessing()
    {
        return this.processing.get();
    }
    
    public void setProcessing(boolean status)
    {
        this.processing.set(status);
    }
}
