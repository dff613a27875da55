package downloader.aidl.depend;

import java.util.List;

/** Takes a list of strings and reports whether it enabled something. */
public interface ListChecker {
    void checkList(List<String> list);

    boolean isEnabled();
}
