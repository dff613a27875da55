package app.logging.exception;

/**
 * Thrown when a permission can't be checked because the androidx PermissionChecker is missing.
 */
public class PermissionException extends Exception {

    public PermissionException(String message) {
        super(message);
    }
}
