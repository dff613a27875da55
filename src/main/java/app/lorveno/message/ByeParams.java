/*
 * The params for ending a call: a cause text, a numeric cause code, dialog details and a session
 * id. toJson writes them in that fixed key order.
 */
package app.lorveno.message;

public class ByeParams extends SessionBase {

    private String cause;
    private int causeCode;
    private DialogParams dialogParams;

    /**
     * cause and sessid are placed between quotes as they are, so a null becomes the text null.
     * dialogParams must be non-null because its toJson is called.
     */
    public String toJson() {
        return "{" +
                "\"cause\":\"" + cause + "\"," +
                 "\"causeCode\":" + causeCode + ","+
                 "\"dialogParams\":" + dialogParams.toJson() +"," +
                 "\"sessid\":\"" + getSessid() + "\"" +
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

    public DialogParams getDialogParams() {
        return dialogParams;
    }

    public void setCauseCode(int causeCode) {
        this.causeCode = causeCode;
    }

    public void setDialogParams(DialogParams dialogParams) {
        this.dialogParams = dialogParams;
    }

    public ByeParams(String cause, int causeCode, String sessid, DialogParams dialogParams) {
        this.cause = cause;
        this.causeCode = causeCode;
        super.setSessid(sessid);
        this.dialogParams = dialogParams;
    }


    /**
     * causeCode stays 0 and the other fields stay null until they are set.
     */
    public ByeParams() {}
}
