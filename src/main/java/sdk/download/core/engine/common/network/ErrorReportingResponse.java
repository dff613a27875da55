package sdk.download.core.engine.common.network;

/** A response that wants to hear the error that ended the reading of its body. */
public interface ErrorReportingResponse extends Response2 {
    void reportError(Throwable e);
}
