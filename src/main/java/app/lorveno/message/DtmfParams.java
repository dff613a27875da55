/*
 * Params for sending DTMF digits on a call, with the dialog details nested under dialogParams.
 */
package app.lorveno.message;

public class DtmfParams extends SessionBase {

    private String callId;
    private String dtmf;
    private DialogParams dialogParams;

    public DialogParams getDialogParams() {
        return dialogParams;
    }

    public String getDtmf() {
        return dtmf;
    }

    public void setDtmf(String dtmf) {
        this.dtmf = dtmf;
    }

    public void setDialogParams(DialogParams dialogParams) {
        this.dialogParams = dialogParams;
    }

    /**
     * The key order is dtmf, callID, dialogParams, and no sessid key is written. dialogParams must
     * be non-null because its toJson is called.
     */
    public String toJson() {
        return "{" +
                "\"dtmf\":" + "\"" + dtmf + "\"," +
                "\"callID\":\"" + callId + "\"," +
                "\"dialogParams\":" + getDialogParams().toJson() +
                "}";
    }

    /**
     * The session id goes to SessionBase, while the digits and dialog are stored here.
     */
    public DtmfParams(String sessid, String dtmf, DialogParams dialogParams) {
        super.setSessid(sessid);
        this.dtmf = dtmf;
        this.dialogParams = dialogParams;
    }

    public DtmfParams() {
    }
}
