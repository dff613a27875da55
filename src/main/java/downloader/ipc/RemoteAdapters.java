/*
 * Converts between the downloader's in-process callback interfaces and their AIDL forms so that a
 * download task and its collaborators can be passed across a binder. Most toRemote methods wrap a
 * local object in a Stub that forwards each binder call to it. Most fromRemote methods wrap a
 * binder proxy in a local implementation that catches RemoteException, prints it, and returns a
 * fixed default for non-void calls. toRemoteTask exposes a whole DownloadTask through getters, and
 * fromRemoteTask reads those getters back to rebuild a local task with its collaborators,
 * listeners and interceptors. The only shared state is a main-thread Handler used to repost
 * listener callbacks.
 */
package downloader.ipc;

import sdk.download.core.common.base.constants.ListenerType;
import downloader.core.base.engine.impl.depend.Action;
import downloader.core.base.engine.impl.depend.ActionScheduler;
import downloader.aidl.depend.ChunkCountCalculator;
import downloader.aidl.depend.ChunkListener;
import downloader.aidl.depend.DownloadListener;
import downloader.core.base.engine.impl.depend.ErrorHandler;
import sdk.download.core.common.base.depend.DownloadInterceptor;
import downloader.aidl.depend.RangeProvider;
import downloader.aidl.depend.NotificationClickCallback;
import downloader.aidl.depend.NotificationClickHandler;
import downloader.core.base.engine.impl.depend.Notifier;
import downloader.aidl.depend.ProcessAidlCallback;
import downloader.aidl.depend.ProcessProgressListener;
import downloader.aidl.depend.ReadyChecker;
import downloader.core.base.engine.impl.depend.RemoteAction;
import downloader.core.base.engine.impl.depend.RemoteActionScheduler;
import downloader.core.base.engine.impl.depend.RemoteDownloadListener;
import downloader.core.base.engine.impl.depend.RemoteErrorHandler;
import downloader.core.base.engine.impl.depend.RemoteInterceptor;
import downloader.core.base.engine.impl.depend.RemoteJsonConfig;
import downloader.core.base.engine.impl.depend.RemoteNotifier;
import downloader.core.base.engine.impl.depend.RemoteReadyChecker;
import downloader.core.base.engine.impl.depend.RemoteStringListCallback;
import downloader.core.base.engine.impl.depend.RemoteStringListProvider;
import downloader.core.base.engine.impl.depend.RemoteUriResolver;
import downloader.aidl.depend.RetryDelayCalculator;
import downloader.aidl.depend.ListChecker;
import downloader.core.base.engine.impl.depend.StringListProvider;
import downloader.core.base.engine.impl.depend.UriResolver;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapters bridging local downloader callbacks with their AIDL (IPC) counterparts,
 * so that they can cross process boundaries.
 */
public class RemoteAdapters {

    /**
     * Created when the class loads and bound to the main looper. Posts through it run on the main
     * thread in the order they were posted, so queued listener callbacks keep their order.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Lets a progress listener be used locally while each update is sent over the binder. A failed
     * call is printed and dropped, so progress reporting never throws to the caller.
     * toRemoteProgressCallback is the reverse direction.
     */
    public static ProcessProgressListener wrapProgressCallback(final ProcessAidlCallback aidlCallback) {
        if (aidlCallback == null) return null;
        return new ProcessProgressListener() {
            @Override
            public void onProgress(final int progress, final int total) {
                // progress and total are forwarded unchanged; no check is made that progress is at
                // most total.
                try {
                    aidlCallback.onProcess(progress, total);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Returns a ChunkListener rather than a plain DownloadListener. Because of that, when this
     * wrapper is later exposed again through toRemoteDownloadListener, its instanceof check passes
     * and chunk updates are still forwarded.
     */
    public static DownloadListener wrapDownloadListener(final RemoteDownloadListener remote) {
        if (remote == null) return null;
        // Every callback is a one-line forward whose RemoteException is printed and swallowed. A
        // dead remote listener therefore never interrupts the download flow that calls it.
        return new ChunkListener() {
            @Override public void onStart(final DownloadInfo info) { try { remote.onStart(info); } catch (RemoteException e) { e.printStackTrace(); } }
            @Override public void onWaiting(final DownloadInfo info) { try { remote.onWaiting(info); } catch (RemoteException e) { e.printStackTrace(); } }
            // Local names differ from the remote ones here and below: onPause goes to onPaused,
            // and onCancel goes to onCanceled.
            @Override public void onError(final DownloadInfo info, final BaseException e) { try { remote.onError(info, e); } catch (RemoteException e2) { e2.printStackTrace(); } }
            @Override public void onSuccess(final DownloadInfo info) { try { remote.onSuccess(info); } catch (RemoteException e) { e.printStackTrace(); } }
            @Override public void onPause(final DownloadInfo info) { try { remote.onPaused(info); } catch (RemoteException e) { e.printStackTrace(); } }
            @Override public void onCancel(final DownloadInfo info) { try { remote.onCanceled(info); } catch (RemoteException e) { e.printStackTrace(); } }
            // The remote onRetry takes no exception, so the BaseException is dropped here.
            // toRemoteDownloadListener passes null in its place on the other side.
            @Override public void onRetry(final DownloadInfo info, final BaseException e) { try { remote.onRetry(info); } catch (RemoteException e2) { e2.printStackTrace(); } }
            @Override public void onResume(final DownloadInfo info) { try { remote.onResume(info); } catch (RemoteException e) { e.printStackTrace(); } }
            @Override public void onStop(final DownloadInfo info, final BaseException e) { try { remote.onStop(info, e); } catch (RemoteException e2) { e2.printStackTrace(); } }
            @Override public void onConnected(final DownloadInfo info) { try { remote.onConnected(info); } catch (RemoteException e) { e.printStackTrace(); } }
            @Override public void onPrepared(final DownloadInfo info) { try { remote.onPrepared(info); } catch (RemoteException e) { e.printStackTrace(); } }
            @Override public void onChunkUpdate(final DownloadInfo info) { try { remote.onChunkUpdate(info); } catch (RemoteException e) { e.printStackTrace(); } }
        };
    }

    /**
     * Exposes a local Notifier over the binder. Exceptions from the Notifier are not caught here
     * and go back through the Stub.
     */
    public static RemoteNotifier toRemoteNotifier(final Notifier n) {
        if (n == null) return null;
        return new RemoteNotifier.Stub() {
            @Override public void onNotify(int id, DownloadInfo info, String title, String body) throws RemoteException { n.onNotify(id, info, title, body); }
            @Override public boolean checkPermission(boolean force) throws RemoteException { return n.checkPermission(force); }
            @Override public String getChannelId() throws RemoteException { return n.getChannelId(); }
        };
    }

    /**
     * Failure defaults: onNotify is skipped, checkPermission reports false, and getChannelId
     * returns null. Callers must handle a null channel id.
     */
    public static Notifier fromRemoteNotifier(final RemoteNotifier remote) {
        if (remote == null) return null;
        return new Notifier() {
            @Override public void onNotify(int id, DownloadInfo info, String title, String body) { try { remote.onNotify(id, info, title, body); } catch (RemoteException e) { e.printStackTrace(); } }
            // A binder failure counts as permission not granted (false).
            @Override public boolean checkPermission(boolean force) { try { return remote.checkPermission(force); } catch (RemoteException e) { e.printStackTrace(); return false; } }
            @Override public String getChannelId() { try { return remote.getChannelId(); } catch (RemoteException e) { e.printStackTrace(); return null; } }
        };
    }

    /**
     * Each click callback reports false when the binder call fails. This is the same value a
     * remote handler returns when it declines the click.
     */
    public static NotificationClickHandler fromRemoteFilter(final NotificationClickCallback remote) {
        if (remote == null) return null;
        return new NotificationClickHandler() {
            @Override public boolean onClickRetry(DownloadInfo info) { try { return remote.onClickRetry(info); } catch (RemoteException e) { e.printStackTrace(); return false; } }
            @Override public boolean onClickDelete(DownloadInfo info) { try { return remote.onClickDelete(info); } catch (RemoteException e) { e.printStackTrace(); return false; } }
            @Override public boolean onClickOpen(DownloadInfo info) { try { return remote.onClickOpen(info); } catch (RemoteException e) { e.printStackTrace(); return false; } }
        };
    }

    /**
     * Reverse of fromRemoteFilter. toRemoteTask uses it to expose the task's extra-info provider.
     */
    public static NotificationClickCallback toRemoteFilter(final NotificationClickHandler handler) {
        if (handler == null) return null;
        return new NotificationClickCallback.Stub() {
            @Override public boolean onClickRetry(DownloadInfo info) throws RemoteException { return handler.onClickRetry(info); }
            @Override public boolean onClickDelete(DownloadInfo info) throws RemoteException { return handler.onClickDelete(info); }
            @Override public boolean onClickOpen(DownloadInfo info) throws RemoteException { return handler.onClickOpen(info); }
        };
    }

    /**
     * Wraps a retry-delay calculator for the binder. fromRemoteSizeQuery is the matching reverse,
     * which falls back to a delay of 0 on failure.
     */
    public static RetryDelayCalculator toRemoteSizeQuery(final com.ss.android.socialbase.downloader.downloader.RetryDelayTimeCalculator calculator) {
        if (calculator == null) return null;
        return new RetryDelayCalculator.Stub() {
            @Override public long calculateRetryDelay(int downloadId, int retryCount) throws RemoteException { return calculator.calculateRetryDelay(downloadId, retryCount); }
        };
    }

    /**
     * Reverse of wrapProgressCallback. The listener runs on whichever binder thread delivers the
     * call.
     */
    public static ProcessAidlCallback toRemoteProgressCallback(final ProcessProgressListener listener) {
        if (listener == null) return null;
        return new ProcessAidlCallback.Stub() {
            @Override public void onProcess(int progress, int total) { listener.onProgress(progress, total); }
        };
    }

    /**
     * Exposes a chunk-count calculator over the binder. The byte total is passed through as-is.
     * fromRemoteStatusQuery turns a failed call into a count of 0.
     */
    public static ChunkCountCalculator toRemoteStatusQuery(final com.ss.android.socialbase.downloader.downloader.ChunkCountCalculator calculator) {
        if (calculator == null) return null;
        return new ChunkCountCalculator.Stub() {
            @Override
            public int calculateChunkCount(long totalBytes) throws RemoteException {
                return calculator.calculateChunkCount(totalBytes);
            }
        };
    }

    /**
     * Local exceptions thrown by handleError are not caught here.
     */
    public static RemoteErrorHandler toRemoteErrorHandler(final ErrorHandler h) {
        if (h == null) return null;
        return new RemoteErrorHandler.Stub() {
            @Override public void handleError(DownloadInfo info, BaseException e, int code) throws RemoteException { h.handleError(info, e, code); }
        };
    }

    /**
     * The two strings are passed in order to the local resolver. Its Uri, which may be null, is
     * returned to the caller.
     */
    public static RemoteUriResolver toRemoteUriResolver(final UriResolver resolver) {
        if (resolver == null) return null;
        return new RemoteUriResolver.Stub() {
            @Override public Uri resolveUri(String first, String second) throws RemoteException { return resolver.resolveUri(first, second); }
        };
    }

    /**
     * Wraps a local listener for the remote side. When {@code runOnMainThread} is set,
     * each callback is posted to the main thread instead of running on the binder thread.
     */
    public static RemoteDownloadListener toRemoteDownloadListener(final DownloadListener listener, final boolean runOnMainThread) {
        // A null listener gives a null Stub, so toRemoteTask's getters return null for missing
        // listeners. fromRemoteTask and restoreListeners rely on that to skip them.
        if (listener == null) return null;
        return new RemoteDownloadListener.Stub() {
            @Override
            public int getListenerId() throws RemoteException {
                // The id is the local listener's hashCode. It identifies the listener across the
                // binder: restoreListeners uses it as the SparseArray key, so two listeners with
                // equal hash codes collapse into one entry.
                return listener.hashCode();
            }

            @Override
            public void onPrepared(final DownloadInfo info) throws RemoteException {
                // When posting, the binder call returns before the listener runs, and info is
                // captured by the Runnable. Without posting, the listener runs on the binder
                // thread and any exception it throws goes back to the caller.
                if (runOnMainThread) {
                    RemoteAdapters.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPrepared(info);
                        }
                    });
                } else {
                    listener.onPrepared(info);
                }
            }

            @Override
            public void onCanceled(final DownloadInfo info) throws RemoteException {
                if (runOnMainThread) {
                    RemoteAdapters.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onCancel(info);
                        }
                    });
                } else {
                    listener.onCancel(info);
                }
            }

            @Override
            public void onStart(final DownloadInfo info) throws RemoteException {
                if (runOnMainThread) {
                    RemoteAdapters.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStart(info);
                        }
                    });
                } else {
                    listener.onStart(info);
                }
            }

            @Override
            public void onWaiting(final DownloadInfo info) throws RemoteException {
                if (runOnMainThread) {
                    RemoteAdapters.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onWaiting(info);
                        }
                    });
                } else {
                    listener.onWaiting(info);
                }
            }

            // Both onFailed and onError arrive at the local onError, so the listener cannot tell
            // them apart.
            @Override
            public void onFailed(final DownloadInfo info, final BaseException e) throws RemoteException {
                if (runOnMainThread) {
                    RemoteAdapters.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(info, e);
                        }
                    });
                } else {
                    listener.onError(info, e);
                }
            }

            @Override
            public void onPaused(final DownloadInfo info) throws RemoteException {
                if (runOnMainThread) {
                    RemoteAdapters.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onPause(info);
                        }
                    });
                } else {
                    listener.onPause(info);
                }
            }

            @Override
            public void onSuccess(final DownloadInfo info) throws RemoteException {
                if (runOnMainThread) {
                    RemoteAdapters.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(info);
                        }
                    });
                } else {
                    listener.onSuccess(info);
                }
            }

            @Override
            public void onError(final DownloadInfo info, final BaseException e) throws RemoteException {
                if (runOnMainThread) {
                    RemoteAdapters.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(info, e);
                        }
                    });
                } else {
                    listener.onError(info, e);
                }
            }

            @Override
            public void onResume(final DownloadInfo info) throws RemoteException {
                if (runOnMainThread) {
                    RemoteAdapters.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResume(info);
                        }
                    });
                } else {
                    listener.onResume(info);
                }
            }

            @Override
            public void onStop(final DownloadInfo info, final BaseException e) throws RemoteException {
                if (runOnMainThread) {
                    RemoteAdapters.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onStop(info, e);
                        }
                    });
                } else {
                    listener.onStop(info, e);
                }
            }

            // The remote call has no exception, so the local onRetry always gets null for it here.
            @Override
            public void onRetry(final DownloadInfo info) throws RemoteException {
                if (runOnMainThread) {
                    RemoteAdapters.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onRetry(info, null);
                        }
                    });
                } else {
                    listener.onRetry(info, null);
                }
            }

            @Override
            public void onChunkUpdate(final DownloadInfo info) throws RemoteException {
                // For a listener that is not a ChunkListener, chunk updates are dropped silently.
                // No other callback is filtered this way.
                DownloadListener local = listener;
                // only chunk-aware listeners receive chunk updates
                if (local instanceof ChunkListener) {
                    if (runOnMainThread) {
                        RemoteAdapters.mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((ChunkListener) listener).onChunkUpdate(info);
                            }
                        });
                    } else {
                        ((ChunkListener) local).onChunkUpdate(info);
                    }
                }
            }

            @Override
            public void onConnected(final DownloadInfo info) throws RemoteException {
                if (runOnMainThread) {
                    RemoteAdapters.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onConnected(info);
                        }
                    });
                } else {
                    listener.onConnected(info);
                }
            }
        };
    }

    /**
     * The remote isReady answer is the local checker's isEnabled value.
     */
    public static RemoteReadyChecker toRemoteReadyChecker(final ReadyChecker checker) {
        if (checker == null) return null;
        return new RemoteReadyChecker.Stub() {
            @Override public boolean isReady() throws RemoteException { return checker.isEnabled(); }
        };
    }

    /**
     * Exposes a RangeProvider as a JSON config. Configuration crosses the binder as a JSON string,
     * because a JSONObject is not parcelable, and it is parsed back on this side.
     */
    public static RemoteJsonConfig toRemoteJsonConfig(final RangeProvider config) {
        if (config == null) return null;
        return new RemoteJsonConfig.Stub() {
            @Override
            public void applyConfig(String json) throws RemoteException {
                // A null or empty string is ignored without calling applyConfig, so the provider
                // never receives an empty object from this path.
                if (TextUtils.isEmpty(json)) {
                    return;
                }
                // Malformed JSON is printed and ignored. The provider keeps its previous
                // configuration.
                try {
                    JSONObject object = new JSONObject(json);
                    config.applyConfig(object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public int[] getIds() throws RemoteException {
                // For any non-null config the check passes and the ranges are returned as they
                // are. The array may be null or empty if the provider returns that.
                RangeProvider local = config;
                // The remote ids are the provider's ranges.
                if (local instanceof RangeProvider) {
                    return local.getRanges();
                }
                return null;
            }

            @Override
            public String getConfig() throws RemoteException {
                return config.getConfig();
            }
        };
    }

    /**
     * Exposes an interceptor. shouldIntercept decides, and intercept does the work and may raise
     * BaseException. fromRemoteInterceptor unpacks the wrapped exception on the other side.
     */
    public static RemoteInterceptor toRemoteInterceptor(final DownloadInterceptor interceptor) {
        if (interceptor == null) return null;
        return new RemoteInterceptor.Stub() {
            @Override
            public boolean shouldIntercept(DownloadInfo info) throws RemoteException {
                return interceptor.shouldIntercept(info);
            }

            @Override
            public void intercept(DownloadInfo info) throws RemoteException {
                // BaseException is checked and cannot leave a Stub method that only declares
                // RemoteException, so it is wrapped in the unchecked IllegalArgumentException.
                // fromRemoteInterceptor turns it back into a BaseException.
                try {
                    // The explicit return ends the method on success; only the catch below changes
                    // the flow.
                    interceptor.intercept(info);
                    return;
                } catch (BaseException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        };
    }

    /**
     * Local view of a remote error handler. A binder failure is printed and ignored, so error
     * reporting itself never throws.
     */
    public static ErrorHandler fromRemoteErrorHandler(final RemoteErrorHandler remote) {
        if (remote == null) return null;
        return new ErrorHandler() {
            @Override
            public void handleError(DownloadInfo info, BaseException e, int code) {
                // A null DownloadInfo is dropped before any binder call, so the remote handler
                // only sees non-null info from this path.
                if (info == null) {
                    return;
                }
                try {
                    remote.handleError(info, e, code);
                } catch (RemoteException e2) {
                    e2.printStackTrace();
                }
            }
        };
    }

    /**
     * Local view of a remote interceptor. shouldIntercept falls back to false on binder failure,
     * which means not intercepting. intercept turns every failure into a BaseException.
     */
    public static DownloadInterceptor fromRemoteInterceptor(final RemoteInterceptor remote) {
        if (remote == null) return null;
        return new DownloadInterceptor() {
            @Override
            public boolean shouldIntercept(DownloadInfo info) {
                try {
                    return remote.shouldIntercept(info);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            public void intercept(DownloadInfo info) throws BaseException {
                // Failure mapping: a RemoteException is wrapped as BaseException with code 1008.
                // An IllegalArgumentException whose cause is a BaseException rethrows that
                // original exception. Any other IllegalArgumentException is also wrapped with code
                // 1008.
                try {
                    remote.intercept(info);
                    return;
                } catch (RemoteException e) {
                    throw new BaseException(1008, e);
                } catch (IllegalArgumentException e) {
                    // This unpacks what toRemoteInterceptor's intercept packed. The original error
                    // code survives whenever the cause is still attached.
                    if (e.getCause() instanceof BaseException) {
                        throw (BaseException) e.getCause();
                    }
                    throw new BaseException(1008, e);
                }
            }
        };
    }

    /**
     * Runs the local action on the binder thread that receives execute. Its exceptions are not
     * caught here.
     */
    public static RemoteAction toRemoteAction(final Action action) {
        if (action == null) return null;
        return new RemoteAction.Stub() {
            @Override public void execute() throws RemoteException { action.execute(); }
        };
    }

    /**
     * Exposes a ListChecker under the remote string-list callback interface. onStringList is
     * delivered to checkList.
     */
    public static RemoteStringListCallback toRemoteStringListCallback(final ListChecker callback) {
        if (callback == null) return null;
        return new RemoteStringListCallback.Stub() {
            @Override public void onStringList(List<String> list) { callback.checkList(list); }
            @Override public boolean isEnabled() { return callback.isEnabled(); }
        };
    }

    /**
     * A failed remote execute is printed and ignored, so the scheduler that holds this Action sees
     * a normal return.
     */
    public static Action fromRemoteAction(final RemoteAction remote) {
        if (remote == null) return null;
        return new Action() {
            @Override public void execute() { try { remote.execute(); } catch (RemoteException e) { e.printStackTrace(); } }
        };
    }

    /**
     * The RemoteAction received from the binder is wrapped with fromRemoteAction before
     * scheduling, so the local scheduler deals only with plain Actions. Running one later makes a
     * call back to the other side.
     */
    public static RemoteActionScheduler toRemoteActionScheduler(final ActionScheduler scheduler) {
        if (scheduler == null) return null;
        return new RemoteActionScheduler.Stub() {
            @Override
            public boolean schedule(long first, long second, RemoteAction action) throws RemoteException {
                // first and second are passed to the local scheduler in the same order and with
                // the same units.
                return scheduler.schedule(first, second, RemoteAdapters.fromRemoteAction(action));
            }
        };
    }

    /**
     * Mirror of toRemoteActionScheduler: the local Action is wrapped with toRemoteAction so the
     * remote scheduler can call back into this process. A binder failure reports false, which
     * means not scheduled.
     */
    public static ActionScheduler fromRemoteActionScheduler(final RemoteActionScheduler remote) {
        if (remote == null) return null;
        return new ActionScheduler() {
            @Override
            public boolean schedule(long first, long second, Action action) {
                try {
                    // A null action becomes a null RemoteAction, because toRemoteAction returns
                    // null for null input.
                    return remote.schedule(first, second, RemoteAdapters.toRemoteAction(action));
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };
    }

    /**
     * A failed lookup returns null, the same as a resolver that finds no Uri.
     */
    public static UriResolver fromRemoteUriResolver(final RemoteUriResolver remote) {
        if (remote == null) return null;
        return new UriResolver() {
            @Override public Uri resolveUri(String first, String second) { try { return remote.resolveUri(first, second); } catch (RemoteException e) { e.printStackTrace(); return null; } }
        };
    }

    /**
     * checkList forwards the list unchanged. isEnabled treats a binder failure as disabled
     * (false).
     */
    public static ListChecker fromRemoteStringListCallback(final RemoteStringListCallback remote) {
        if (remote == null) return null;
        return new ListChecker() {
            @Override public void checkList(List<String> list) { try { remote.onStringList(list); } catch (RemoteException e) { e.printStackTrace(); } }
            @Override public boolean isEnabled() { try { return remote.isEnabled(); } catch (RemoteException e) { e.printStackTrace(); return false; } }
        };
    }

    /**
     * The callback from the binder is wrapped with fromRemoteStringListCallback, so the local
     * provider delivers results with checkList. Each delivery goes back over the binder.
     */
    public static RemoteStringListProvider toRemoteStringListProvider(final StringListProvider provider) {
        if (provider == null) return null;
        return new RemoteStringListProvider.Stub() {
            @Override
            public boolean request(RemoteStringListCallback callback) throws RemoteException {
                // The boolean is the local provider's own answer to the request.
                return provider.request(RemoteAdapters.fromRemoteStringListCallback(callback));
            }
        };
    }

    /**
     * Mirror of toRemoteStringListProvider. The local ListChecker is wrapped as a Stub so the
     * remote side can call it back. A binder failure reports false.
     */
    public static StringListProvider fromRemoteStringListProvider(final RemoteStringListProvider remote) {
        if (remote == null) return null;
        return new StringListProvider() {
            @Override
            public boolean request(ListChecker callback) {
                try {
                    return remote.request(RemoteAdapters.toRemoteStringListCallback(callback));
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return false;
                }
            }
        };
    }

    /**
     * Local RangeProvider backed by a remote JSON config. Ranges come from getIds, and
     * configuration is sent as the JSONObject's string form, which toRemoteJsonConfig parses
     * again.
     */
    public static RangeProvider fromRemoteJsonConfig(final RemoteJsonConfig remote) {
        if (remote == null) return null;
        // The ranges are the other side's ids.
        return new RangeProvider() {
            @Override
            public int[] getRanges() {
                try {
                    return remote.getIds();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public void applyConfig(JSONObject object) {
                // A null object is dropped without a binder call, and the other side skips empty
                // strings too. In both directions, empty configuration never reaches a provider.
                if (object == null) {
                    return;
                }
                try {
                    remote.applyConfig(object.toString());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public String getConfig() {
                // On failure the config falls back to an empty string rather than null, unlike
                // most other getters in this class.
                try {
                    return remote.getConfig();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        };
    }

    /**
     * A dead remote checker reads as not enabled (false).
     */
    public static ReadyChecker fromRemoteReadyChecker(final RemoteReadyChecker remote) {
        if (remote == null) return null;
        return new ReadyChecker() {
            @Override public boolean isEnabled() { try { return remote.isReady(); } catch (RemoteException e) { e.printStackTrace(); return false; } }
        };
    }

    /**
     * Local chunk-count calculator backed by a remote one. A binder failure returns 0 chunks, so
     * callers must treat 0 as a valid result.
     */
    public static com.ss.android.socialbase.downloader.downloader.ChunkCountCalculator fromRemoteStatusQuery(final ChunkCountCalculator remote) {
        if (remote == null) return null;
        return new com.ss.android.socialbase.downloader.downloader.ChunkCountCalculator() {
            @Override
            public int calculateChunkCount(long totalBytes) {
                try {
                    return remote.calculateChunkCount(totalBytes);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return 0;
                }
            }
        };
    }

    /**
     * Local retry-delay calculator backed by a remote one. A binder failure returns a delay of 0L.
     */
    public static com.ss.android.socialbase.downloader.downloader.RetryDelayTimeCalculator fromRemoteSizeQuery(final RetryDelayCalculator remote) {
        if (remote == null) return null;
        return new com.ss.android.socialbase.downloader.downloader.RetryDelayTimeCalculator() {
            @Override
            public long calculateRetryDelay(int downloadId, int retryCount) {
                try {
                    return remote.calculateRetryDelay(downloadId, retryCount);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return 0L;
                }
            }
        };
    }

    /** Copies every remote listener of the given type into the task, keyed by listener id. */
    private static void restoreListeners(com.ss.android.socialbase.downloader.model.DownloadTask task,
            com.ss.android.socialbase.downloader.model.RemoteDownloadTask remoteTask,
            ListenerType type) throws RemoteException {
        // Keyed by listener id. If two remote listeners report the same id, the later put replaces
        // the earlier one; with ids 5, 7, 5, the map holds two entries.
        SparseArray<DownloadListener> array = new SparseArray<>();
        // getListenerCount is called again on each pass, so every loop test is a binder call. The
        // type travels as its ordinal, so both sides must declare ListenerType constants in the
        // same order.
        for (int i = 0; i < remoteTask.getListenerCount(type.ordinal()); i++) {
            RemoteDownloadListener remoteListener = remoteTask.getListener(type.ordinal(), i);
            if (remoteListener != null) {
                // The remote listener is wrapped as a ChunkListener, so chunk updates reach the
                // remote side for tasks rebuilt here.
                array.put(remoteListener.getListenerId(), wrapDownloadListener(remoteListener));
            }
        }
        // Called even when the array is empty, with the same type used to fetch the listeners.
        task.replaceListeners(array, type);
    }

    /**
     * Rebuilds a local DownloadTask from a remote one. The collaborators are set first, then the
     * single task listener of each type, then the listener lists, and last the interceptors. Any
     * RemoteException along the way discards the task and returns null.
     */
    public static com.ss.android.socialbase.downloader.model.DownloadTask fromRemoteTask(com.ss.android.socialbase.downloader.model.RemoteDownloadTask remoteTask) {
        if (remoteTask == null) return null;
        // All remote reads are inside this one try, so a failure at any step loses everything
        // built so far rather than returning a partial task.
        try {
            com.ss.android.socialbase.downloader.model.DownloadTask task = new com.ss.android.socialbase.downloader.model.DownloadTask(remoteTask.getDownloadInfo());
            // Each getter result goes through its fromRemote adapter, and a null getter result
            // becomes a null collaborator. The setters are chained, so each is taken to return the
            // task.
            task.setChunkCountCalculator(fromRemoteStatusQuery(remoteTask.getChunkCountCalculator())).setNotifier(fromRemoteNotifier(remoteTask.getNotifier())).setInterceptorChain(fromRemoteReadyChecker(remoteTask.getReadyChecker())).setErrorHandler(fromRemoteErrorHandler(remoteTask.getErrorHandler()))
                    .setRetryPolicy(fromRemoteJsonConfig(remoteTask.getJsonConfig())).setStringListProvider(fromRemoteStringListProvider(remoteTask.getStringListProvider())).setActionScheduler(fromRemoteActionScheduler(remoteTask.getActionScheduler())).setUriResolver(fromRemoteUriResolver(remoteTask.getUriResolver()))
                    .setExtraInfoProvider(fromRemoteFilter(remoteTask.getNotificationClickCallback())).setRetryDelayCalculator(fromRemoteSizeQuery(remoteTask.getRetryDelayCalculator()));
            // MAIN, SUB and NOTIFICATION are handled in that order both here and in the
            // restoreListeners calls below.
            ListenerType mainType = ListenerType.MAIN;
            RemoteDownloadListener mainListener = remoteTask.getTaskListener(mainType.ordinal());
            if (mainListener != null) {
                // The id is the proxy's hashCode, not getListenerId. It is therefore local to this
                // process and is not the id the remote side reports.
                task.addMainListenerWithId(mainListener.hashCode(), wrapDownloadListener(mainListener));
            }
            ListenerType subType = ListenerType.SUB;
            RemoteDownloadListener subListener = remoteTask.getTaskListener(subType.ordinal());
            if (subListener != null) {
                task.addSubListenerWithId(subListener.hashCode(), wrapDownloadListener(subListener));
            }
            ListenerType notificationType = ListenerType.NOTIFICATION;
            RemoteDownloadListener notificationListener = remoteTask.getTaskListener(notificationType.ordinal());
            if (notificationListener != null) {
                task.addNotificationListenerWithId(notificationListener.hashCode(), wrapDownloadListener(notificationListener));
            }
            // Lists are restored after the single task listeners. Each call replaces the listener
            // list for one type with the SparseArray built from the remote side.
            restoreListeners(task, remoteTask, mainType);
            restoreListeners(task, remoteTask, subType);
            restoreListeners(task, remoteTask, notificationType);
            restoreInterceptors(task, remoteTask);
            return task;
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Exposes a local task to another process. Every getter builds a new wrapper on each call
     * through the toRemote adapters, and returns null where the task has nothing set.
     */
    public static com.ss.android.socialbase.downloader.model.RemoteDownloadTask toRemoteTask(final com.ss.android.socialbase.downloader.model.DownloadTask task) {
        if (task == null) return null;
        return new com.ss.android.socialbase.downloader.model.RemoteDownloadTask.Stub() {
            @Override
            public DownloadInfo getDownloadInfo() throws RemoteException {
                return task.getDownloadInfo();
            }

            @Override
            public ChunkCountCalculator getChunkCountCalculator() throws RemoteException {
                return RemoteAdapters.toRemoteStatusQuery(task.getChunkCountCalculator());
            }

            @Override
            public RemoteNotifier getNotifier() throws RemoteException {
                return RemoteAdapters.toRemoteNotifier(task.getNotifier());
            }

            @Override
            public NotificationClickCallback getNotificationClickCallback() throws RemoteException {
                return RemoteAdapters.toRemoteFilter(task.getExtraInfoProvider());
            }

            @Override
            public RemoteReadyChecker getReadyChecker() throws RemoteException {
                return RemoteAdapters.toRemoteReadyChecker(task.getInterceptorChain());
            }

            @Override
            public RemoteErrorHandler getErrorHandler() throws RemoteException {
                return RemoteAdapters.toRemoteErrorHandler(task.getErrorHandler());
            }

            @Override
            public RemoteStringListProvider getStringListProvider() throws RemoteException {
                return RemoteAdapters.toRemoteStringListProvider(task.getStringListProvider());
            }

            @Override
            public RetryDelayCalculator getRetryDelayCalculator() throws RemoteException {
                return RemoteAdapters.toRemoteSizeQuery(task.getRetryDelayCalculator());
            }

            @Override
            public RemoteActionScheduler getActionScheduler() throws RemoteException {
                return RemoteAdapters.toRemoteActionScheduler(task.getActionScheduler());
            }

            @Override
            public RemoteJsonConfig getJsonConfig() throws RemoteException {
                return RemoteAdapters.toRemoteJsonConfig(task.getRetryPolicy());
            }

            @Override
            public RemoteUriResolver getUriResolver() throws RemoteException {
                return RemoteAdapters.toRemoteUriResolver(task.getUriResolver());
            }

            // The interceptor count is task.getListeners().size(), while getInterceptor reads by
            // index with getListenerAt. restoreInterceptors pairs these two to walk indexes from 0
            // to count minus 1.
            @Override
            public int getInterceptorCount() throws RemoteException {
                return task.getListeners().size();
            }

            @Override
            public int getListenerCount(int type) throws RemoteException {
                // The type arrives as an ordinal and is mapped back through
                // DownloadUtils.getThreadTypeByOrdinal.
                return task.getListenerCount(DownloadUtils.getThreadTypeByOrdinal(type));
            }

            // listeners other than SUB are delivered on the main thread
            @Override
            public RemoteDownloadListener getTaskListener(int type) throws RemoteException {
                // The ordinal is converted back to the listener type. The second argument is true
                // for every type except SUB, so those callbacks are posted to the main thread on
                // the receiving side.
                return RemoteAdapters.toRemoteDownloadListener(task.getTaskListener(DownloadUtils.getThreadTypeByOrdinal(type)),
                        type != ListenerType.SUB.ordinal());
            }

            @Override
            public RemoteInterceptor getInterceptor(int index) throws RemoteException {
                // index must be within 0 and getInterceptorCount() minus 1. restoreInterceptors
                // stays within that range.
                return RemoteAdapters.toRemoteInterceptor(task.getListenerAt(index));
            }

            @Override
            public RemoteDownloadListener getListener(int type, int index) throws RemoteException {
                return RemoteAdapters.toRemoteDownloadListener(task.getBoundListener(DownloadUtils.getThreadTypeByOrdinal(type), index),
                        type != ListenerType.SUB.ordinal());
            }
        };
    }

    /**
     * Walks the remote interceptors in index order, appending each non-null one with addListener
     * so the local order matches the remote order.
     */
    private static void restoreInterceptors(com.ss.android.socialbase.downloader.model.DownloadTask task,
            com.ss.android.socialbase.downloader.model.RemoteDownloadTask remoteTask) throws RemoteException {
        // getInterceptorCount is called on each pass, so a count that changes during the loop
        // changes how far it runs.
        for (int i = 0; i < remoteTask.getInterceptorCount(); i++) {
            RemoteInterceptor remoteInterceptor = remoteTask.getInterceptor(i);
            if (remoteInterceptor != null) {
                task.addListener(fromRemoteInterceptor(remoteInterceptor));
            }
        }
    }
}
