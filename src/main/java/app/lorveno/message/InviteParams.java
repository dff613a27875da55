/*
 * Params for starting a call: an SDP offer, a session id and dialog details. The second
 * constructor builds the DialogParams from separate numbers and a call id. toJson writes only sdp,
 * dialogParams and sessid, and escapes the SDP with JSONObject.quote.
 */
package app.lorveno.message;

import org.json.JSONObject;

public class InviteParams extends SessionBase {

    /**
     * These three fields are reached only through getters and setters; toJson takes the numbers
     * and call id from dialogParams.
     */
    private String callerNumber;
    private String destinationNumber;
    private String callId;
    private String sdp;
    private DialogParams dialogParams;

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getCallerNumber() {
        return callerNumber;
    }

    public String getCallId() {
        return callId;
    }

    public DialogParams getDialogParams() {
        return dialogParams;
    }

    public String getDestinationNumber() {
        return destinationNumber;
    }

    public String getSdp() {
        return sdp;
    }

    public void setCallerNumber(String callerNumber) {
        this.callerNumber = callerNumber;
    }

    public void setDestinationNumber(String destinationNumber) {
        this.destinationNumber = destinationNumber;
    }

    public void setDialogParams(DialogParams dialogParams) {
        this.dialogParams = dialogParams;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    /**
     * dialogParams must be non-null, and a null sdp becomes the quoted string null. For example,
     * an sdp of v=0, a line break, then o=- is written as "v=0\no=-" with the break escaped.
     */
    public String toJson() {
        return "{" +
                "\"sdp\":" + JSONObject.quote(String.valueOf(sdp)) + "," +
                "\"dialogParams\":" + getDialogParams().toJson() + "," +
                "\"sessid\":\"" + getSessid() +  "\"" +
                "}";
    }

    public InviteParams(String sdp, String sessid, DialogParams dialogParams) {
        this.sdp = sdp;
        super.setSessid(sessid);
        this.dialogParams = dialogParams;
    }

    /**
     * The separate values go only into the new DialogParams, so the callerNumber,
     * destinationNumber and callId fields here stay null.
     */
    public InviteParams(String sdp, String sessid, String destinationNumber, String callerNumber, String callId) {
        this.sdp = sdp;
        super.setSessid(sessid);
        this.dialogParams = new DialogParams(destinationNumber, callerNumber, callId);
    }

    public InviteParams() {
    }
}
