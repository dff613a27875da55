package sdk.download.core.common.base.constants;

/** Which listener list of a task a listener belongs to. The order is sent over IPC. */
public enum ListenerType {
    MAIN, SUB, NOTIFICATION
}
