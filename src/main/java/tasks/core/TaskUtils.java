/*
 * Holds no members; its private constructor prevents creating instances.
 */
package tasks.core;

/**
 * Task相关工具函数类。
 */
public final class TaskUtils {
    private TaskUtils() {
    }
}
