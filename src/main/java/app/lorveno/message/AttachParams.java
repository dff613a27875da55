/*
 * The params block for an attach request: SDP, dialog details and session id, built into JSON by
 * hand. The SDP goes through JSONObject.quote, so quotes and line breaks inside it are escaped.
 */
package app.lorveno.message;

import org.json.JSONObject;

public class AttachParams extends SessionBase {

    private String sdp;
    private DialogParams dialogParams;

    public DialogParams getDialogParams() {
        return dialogParams;
    }

    public String getSdp() {
        return sdp;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    public void setDialogParams(DialogParams dialogParams) {
        this.dialogParams = dialogParams;
    }

    /**
     * dialogParams must be non-null because its toJson is called. A null sdp becomes the quoted
     * string null.
     */
    public String toJson() {
        return "{" +
                "\"sdp\":" + JSONObject.quote(String.valueOf(sdp)) + "," +
                "\"dialogParams\":" + getDialogParams().toJson() + "," +
                "\"sessid\":\"" +  getSessid() + "\"" +
                "}";
    }

    public AttachParams(String sdp, String sessid, DialogParams dialogParams) {
        this.sdp = sdp;
        super.setSessid(sessid);
        this.dialogParams = dialogParams;
    }

    public AttachParams() {
    }
}
