/*
 * Builds a MEDIA JSON-RPC request that carries a call id and an SDP text in MediaParams. The empty
 * constructor leaves params null until setParams, which toJson relies on.
 */
package app.lorveno.message;

public class MediaMessage extends JsonRpcRequest {

    public MediaMessage() {

    }

    public void setParams(MediaParams params) {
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

    public MediaParams getParams() {
        return params;
    }

    private MediaParams params;

    public MediaMessage(int id, String callId, String sdp) {
        super.setId(id);
        super.setMethod(VertoMethod.MEDIA.toString());
        params = new MediaParams(callId, sdp);
    }
}
