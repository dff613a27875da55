/*
 * A LinkedHashMap capped at maxSize entries: after each put the eldest entry is dropped once size
 * exceeds the cap, and with access order on (the default) reads refresh an entry's age.
 */
package downloader.ipc;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, T> extends LinkedHashMap<K, T> {

    private int maxSize;

    public LruCache() {
        this(4, 4);
    }

    /**
     * A lower cap is applied only by later puts, and each put drops at most one entry.
     */
    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    @Override // java.util.LinkedHashMap
    protected boolean removeEldestEntry(Map.Entry<K, T> entry) {
        return size() > this.maxSize;
    }


    public LruCache(int initialCapacity, int maxSize) {
        this(initialCapacity, maxSize, true);
    }

    public LruCache(int initialCapacity, int maxSize, boolean accessOrder) {
        super(initialCapacity, 0.75f, accessOrder);
        setMaxSize(maxSize);
    }
}
