package build.info;

/**
 * The util class, cannot be instantiated.
 */
public final class UtilityHolder {
    private UtilityHolder() {
    }
}
