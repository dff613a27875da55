package sdk.download.core.common.base.constants;

/**
 * Groups of task status codes: 1 prepare, 2 start, 3 connected, 4 progress, 5 retry, 7 retry
 * delay, 8 waiting, 11 interceptors; -1 error, -2 pause (-5 pause restored from the database),
 * -3 success, -4 cancel, -7 target deleted.
 */
public class StatusUtils {

    public static boolean isRunningStatus(int status) {
        return status > 0;
    }

    public static boolean isDownloadingStatus(int status) {
        return (status >= 1 && status <= 5) || status == 11;
    }

    public static boolean isStopStatus(int status) {
        return status < 0 || status == 7 || status == 8;
    }

    public static boolean isRetryStatus(int status) {
        return status == 5 || status == 7;
    }

    public static boolean isPausedStatus(int status) {
        return status == -2 || status == -5;
    }

    public static boolean isFinishedStatus(int status) {
        return status == -3 || status == -1 || status == -4;
    }
}
