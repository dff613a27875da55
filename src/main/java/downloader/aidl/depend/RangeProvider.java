package downloader.aidl.depend;

/** The task's monitor dependency: gives the status codes it wants reported. */
public interface RangeProvider {
    int[] getRanges();
}
