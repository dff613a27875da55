/*
 * Reports whether some condition currently holds, as one boolean.
 */
package download.callback;

public interface ConditionCheck {
    boolean check();
}
