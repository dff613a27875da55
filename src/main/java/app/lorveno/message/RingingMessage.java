/*
 * Builds a RINGING JSON-RPC request whose CallIdParams hold rtcSessionId and the call id. The
 * empty constructor needs setParams before toJson, which embeds the params object's own JSON.
 */
package app.lorveno.message;

public class RingingMessage extends JsonRpcRequest {

    public RingingMessage() {

    }

    public void setParams(CallIdParams params) {
        this.params = params;
    }

    @Override
    public String toJson() {
        return "{\"jsonrpc\":" + "\"" + getVersion() + "\"" +
                ",\"id\":" + getId() +
                ",\"method\":" + "\"" + getMethod() + "\"" +
                ",\"params\":" + getParams().toJson() +
                "}";
    }

    public CallIdParams getParams() {
        return params;
    }

    private CallIdParams params;

    public RingingMessage(int id, String rtcSessionId, String callId) {
        super.setId(id);
        super.setMethod(VertoMethod.RINGING.toString());
        params = new CallIdParams(rtcSessionId, callId);
    }
}
