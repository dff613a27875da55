/*
 * Declares the cache's own calls on top of ISparseCacheStore, plus a Binder stub that lets the
 * service hand the cache out as its binder.
 */
package app.download.sqlite;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.ss.android.socialbase.downloader.downloader.ISparseCacheStore;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/**
 * The download database served by SqlDownloadCacheService. Within one process the binder is the
 * cache itself and asInterface gives it back.
 */
public interface IDownloadCacheService extends IInterface, ISparseCacheStore {
    String DESCRIPTOR = "app.download.sqlite.IDownloadCacheService";

    DownloadInfo setStatusDelayed(int downloadId, long curBytes);

    void setListener(CacheListener listener);

    void restore();

    boolean deleteInfo(int id);

    abstract class Stub extends Binder implements IDownloadCacheService {
        public Stub() {
            // Registering the stub under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IDownloadCacheService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Only the local object comes back. A binder without a local interface for DESCRIPTOR,
            // or one of another type, gives null.
            return local instanceof IDownloadCacheService ? (IDownloadCacheService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
