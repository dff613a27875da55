package app.download.sqlite;

/** Told when the database has been loaded into memory. */
public interface CompletionCallback {
    void onComplete();
}
