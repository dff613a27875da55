/*
 * Opens one shared SQLiteOpenHelper for downloader.db at version 1 and builds its tables from
 * DbSchema when the file is first created.
 */
package app.download.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.download.schema.DbSchema;

import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager;

/** Opens the download database "downloader.db" and creates its three tables. */
public class DbHelper extends SQLiteOpenHelper {
    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built helper to other
     * threads.
     */
    private static volatile DbHelper instance;

    private DbHelper() {
        // Takes the app context that DownloadComponentManager holds at the first getInstance call;
        // later calls reuse that helper.
        super(DownloadComponentManager.getAppContext(), "downloader.db", null, 1);
    }

    public static DbHelper getInstance() {
        if (instance == null) {
            synchronized (DbHelper.class) {
                if (instance == null) {
                    instance = new DbHelper();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DbSchema.createTable("downloader", DbSchema.downloaderColumns, "_id"));
        // No primary key here, because a chunk row is matched by _id and chunkIndex together.
        db.execSQL(DbSchema.createTable("downloadChunk", DbSchema.chunkColumns, null));
        db.execSQL(DbSchema.createTable("segments", DbSchema.segmentColumns, "_id"));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
