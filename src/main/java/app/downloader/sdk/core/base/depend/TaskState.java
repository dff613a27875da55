package app.downloader.sdk.core.base.depend;

/** A host-side status listener stored with a task by id and handed back on request. */
public interface TaskState {
}
