package downloader.aidl.depend;

/** A task's speed source, kept with the task and handed back on request. */
public interface Stream {
}
