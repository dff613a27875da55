/*
 * Maps one boolean value to another through a single method.
 */
package download.callback;

public interface BooleanFilter {
    boolean filter(boolean bool);
}
