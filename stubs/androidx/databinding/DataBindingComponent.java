package androidx.databinding;

/**
 * Stand-in for the data-binding runtime (not served): the component that generated bindings get
 * their adapters from.
 */
public interface DataBindingComponent {
}
