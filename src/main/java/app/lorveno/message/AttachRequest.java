/*
 * Wraps AttachParams in a JSON-RPC envelope with the attach method, and toJson nests the params
 * JSON under the params key.
 */
package app.lorveno.message;

public class AttachRequest extends JsonRpcRequest {

    private AttachParams params;

    public void setParams(AttachParams params) {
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

    public AttachParams getParams() {
        return params;
    }

    /**
     * The version is left at the inherited default.
     */
    public AttachRequest(int id, String sdp, String sessid, DialogParams dialogParams) {
        super.setId(id);
        super.setMethod(VertoMethod.ATTACH.toString());
        this.params = new AttachParams(sdp, sessid, dialogParams);
    }

    public AttachRequest() {
    }

}
