/*
 * Supplies a boolean value on demand through a single getter.
 */
package download.callback;

public interface BooleanProvider {
    boolean get();
}
