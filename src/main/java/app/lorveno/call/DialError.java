/*
 * A fixed set of call failure kinds, each carrying a numeric code and a readable message in an
 * ErrorInfo. When DmEventHandler.onError handles a message whose what value is 8, it reads the
 * message through getDmError.
 */
package app.lorveno.call;

public enum DialError {
    CALL_EXIST(new ErrorInfo(601000,"Call exists.")),
    NO_LOGIN(new ErrorInfo(602000, "Login doesn't exist. Pls login at first.")),
    NO_INCOMING_CALL(new ErrorInfo(603000, "No incoming call exists.")),
    NO_CALL(new ErrorInfo(604000, "No call needs to hangup.")),
    NO_ACTIVE_CALL(new ErrorInfo(605000, "No active call exists.")),
    NO_HELD_CALL(new ErrorInfo(605050, "No held call exists")),
    INVALID_DTMF(new ErrorInfo(606000, "Invalid DTMF.")),
    ERROR_FROM_SERVER(new ErrorInfo(607000, "Error from server."));

    /**
     * Each enum constant is a single shared instance, so setDmError changes what every caller sees
     * for that constant.
     */
    private ErrorInfo dmError;

    DialError(ErrorInfo dmError) {
        this.dmError = dmError;
    }

    public ErrorInfo getDmError() {
        return dmError;
    }

    public void setDmError(ErrorInfo dmError) {
        this.dmError = dmError;
    }

    /**
     * A mutable holder for a code and a message; the constructor sets both, and the setters can
     * replace them later.
     */
    public static final class ErrorInfo {
        private String message;
        private int code;

        public ErrorInfo(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public String getMessage() {
            return message;
        }

        public int getCode() {
            return code;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void setCode(int code) {
            this.code = code;
        }
    }
}
