package app.lorveno.message;

import org.json.JSONObject;

/**
 * Params for answering a call.
 */
public class AnswerParams extends SessionBase {

    private String sdp;
    private String callId;
    private DialogParams dialogParams;

    /**
     * The key order is sdp, callID, dialogParams, sessid, with a space after each comma. Null
     * strings come out as the text null, and missing dialogParams as a JSON null.
     */
    public String toJson() {

        return "{" +
                "\"sdp\":" + JSONObject.quote(String.valueOf(sdp)) + "," + " " +
                "\"callID\":\"" + callId + "\"," + " " +
                "\"dialogParams\":" + (dialogParams == null ? "null" : dialogParams.toJson()) + "," + " " +
                "\"sessid\":\"" + getSessid() + "\"" +
                "}";
    }

    public String getCallId() {
        return callId;
    }

    public DialogParams getDialogParams() {
        return dialogParams;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getSdp() {
        return sdp;
    }

    public void setDialogParams(DialogParams dialogParams) {
        this.dialogParams = dialogParams;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    public AnswerParams(String sdp, String sessid, DialogParams dialogParams) {
        this.sdp = sdp;
        super.setSessid(sessid);
        this.dialogParams = dialogParams;
    }

    /**
     * Sets only callId. sdp, sessid and dialogParams stay null.
     */
    public AnswerParams(String callId) {
        this.callId = callId;
    }


    public AnswerParams() {
    }

}
