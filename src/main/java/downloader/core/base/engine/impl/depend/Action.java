package downloader.core.base.engine.impl.depend;

/** Work scheduled to run later. */
public interface Action {
    void execute();
}
