package downloader.core.base.engine.impl.depend;

import downloader.aidl.depend.ListChecker;

/** Hands a list of strings to a callback. */
public interface StringListProvider {
    boolean request(ListChecker callback);
}
