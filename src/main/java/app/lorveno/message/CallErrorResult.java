/*
 * The error form of a call result, which adds a cause and a cause code to the inherited message,
 * call id and method.
 */
package app.lorveno.message;

public class CallErrorResult extends CallResult {
    private String cause;
    private int causeCode;

    /**
     * Unlike CallResult, writes every key, with null fields printed as the quoted text null. It
     * uses CallID with a capital C and writes no sessid.
     */
    @Override
    public String toJson() {
        return "{" +
                "\"cause\":\"" + cause + "\"," +
                "\"causeCode\":" + causeCode + "," +
                "\"message\":\"" + getMessage() + "\"," +
                "\"CallID\":\"" + getCallId() + "\"," +
                "\"method\":\"" + getMethod() + "\"" +
             "}";
    }

    public String getCause() {
        return cause;
    }

    public int getCauseCode() {
        return causeCode;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public void setCauseCode(int causeCode) {
        this.causeCode = causeCode;
    }

}
