package com.bytedance.embedapplog;

/**
 * A value worked out once, on the first get, from the arguments of that call; later calls return
 * it whatever their arguments.
 */
abstract class CachedCheck<T> {
    private volatile T value;

    protected abstract T compute(Object... args);

    T get(Object... args) {
        if (value == null) {
            synchronized (this) {
                if (value == null) {
                    value = compute(args);
                }
            }
        }
        return value;
    }
}
