/*
 * Implements getRanges as returning null and leaves subclasses everything else.
 */
package downloader.aidl.depend;

public abstract class DefaultRangeProvider implements RangeProvider {
    @Override
    public int[] getRanges() {
        return null;
    }
}
