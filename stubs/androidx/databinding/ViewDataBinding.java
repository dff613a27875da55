package androidx.databinding;

/**
 * Stand-in for the data-binding runtime (not served): the base of a generated binding; this app
 * generates none.
 */
public abstract class ViewDataBinding {
}
