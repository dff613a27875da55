/*
 * Holds the params of a modify request: sessid from SessionBase, the dialog parameters and an
 * action, plus a destination or a replace call id that toJson adds only for the matching action.
 */
package app.lorveno.message;

public class ModifyParams extends SessionBase {
    private String action = null;
    private String destination = null;
    private String replaceCallId = null;
    private final DialogParams dialogParams;

    public ModifyParams(String sessid, DialogParams dialogParams, String action) {
        super.setSessid(sessid);
        this.action = action;
        this.dialogParams = dialogParams;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setReplaceCallId(String replaceCallId) {
        this.replaceCallId = replaceCallId;
    }

    public String toJson()  {
        String params = "\"action\":" + "\"" + action + "\"";
        // action must not be null, since equals is called on it; any action other than transfer or
        // replace writes only action, sessid and dialogParams, and a null destination or
        // replaceCallId is written as the quoted text null.
        if (action.equals(CallAction.TRANSFER.toString())) {
            params += ",\"destination\":" + "\"" + destination + "\"";
        }
        if (action.equals(CallAction.REPLACE.toString())) {
            params += ",\"replaceCallID\":" + "\"" + replaceCallId + "\"";
        }
        return "{" + params + ",\"sessid\":" + "\"" + getSessid() + "\",\"dialogParams\":" + dialogParams.toJson() + "}";
    }
}
