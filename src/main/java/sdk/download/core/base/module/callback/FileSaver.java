package sdk.download.core.base.module.callback;

/** A task's file saver, kept with the task. */
public interface FileSaver {
}
