/*
 * Params that name a call by its id within a session.
 */
package app.lorveno.message;

public class CallIdParams extends SessionBase {

    private String callId;

    public CallIdParams(String callId, String sessid) {
        super.setSessid(sessid);
        this.callId = callId;
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    /**
     * Both values are placed between quotes as they are, so a null becomes the string null.
     */
    public String toJson() {
        return "{" +
                "\"callID\":" + "\"" + callId + "\"," +
                "\"sessid\":\"" + getSessid() + "\"" +
                "}";
    }
}
