/*
 * Accepts a boolean to set a single flag.
 */
package download.callback;

public interface FlagSetter {
    void setFlag(boolean bl);
}
