/*
 * Remembers whether checkList was ever given a non-empty list. Once that happens, isEnabled stays
 * true, and later null or empty lists do not reset it.
 */
package downloader.aidl.depend;

import java.util.List;

public abstract class AbstractListChecker implements ListChecker {
    private boolean hasItems = false;

    @Override
    public void checkList(final List<String> list) {
        if (list != null && !list.isEmpty()) {
            hasItems = true;
        }
    }

    @Override
    public boolean isEnabled() {
        return hasItems;
    }
}
