package sdk.download.core.common.base.constants;

/** Whether a task runs at once or queues at the head or tail. The order is persisted. */
public enum EnqueueType {
    ENQUEUE_NONE, ENQUEUE_HEAD, ENQUEUE_TAIL
}
