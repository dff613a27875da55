/*
 * A JSON-RPC invite request that nests the InviteParams JSON under params.
 */
package app.lorveno.message;

public class InviteRequest extends JsonRpcRequest {

    private InviteParams params;

    public void setParams(InviteParams params) {
        this.params = params;
    }

    @Override
    public String toJson() {
        // params must be set, because its toJson is called directly.
        return "{" +
                "\"jsonrpc\":\"" + getVersion() + "\"," +
                "\"id\":" + getId() + "," +
                "\"method\":\"" + getMethod() + "\"," +
                "\"params\":" + getParams().toJson() +
                 "}";
    }

    public InviteParams getParams() {
        return params;
    }

    /**
     * The version stays at the JsonRpcMessage default.
     */
    public InviteRequest(int id, String sdp, String sessid, DialogParams dialogParams) {
        super.setId(id);
        super.setMethod(VertoMethod.INVITE.toString());
        this.params = new InviteParams(sdp, sessid, dialogParams);
    }

    /**
     * InviteParams builds the DialogParams from the separate values, and the version is set to 2.0
     * explicitly.
     */
    public InviteRequest(int id, String sdp, String sessid, String destinationNumber, String callerNumber, String callId) {
        super.setId(id);
        super.setMethod(VertoMethod.INVITE.toString());
        super.setVersion("2.0");
        this.params = new InviteParams(sdp, sessid, destinationNumber, callerNumber, callId);
    }

    public InviteRequest() {
    }

}
