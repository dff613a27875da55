package app.download.sqlite;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;
import com.ss.android.socialbase.downloader.downloader.SqlDownloadCacheService;

/**
 * The download database as served by SqlDownloadCacheService, for processes that must not open
 * it themselves. Within one process the service's cache works on the same database file, so
 * this wrapper reads and writes it directly; it binds the service and reports when that fails.
 */
public class SqlDownloadCacheAidlWrapper extends SqlDownloadCache {

    public interface ConnectionListener {
        void onRebindError();
    }

    private ConnectionListener connectionListener;

    public SqlDownloadCacheAidlWrapper() {
        SqlDownloadCacheService.startServiceAndBind(DownloadComponentManager.getAppContext(), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (IDownloadCacheService.Stub.asInterface(service) == null && connectionListener != null) {
                    connectionListener.onRebindError();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }
}
