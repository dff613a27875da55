/*
 * Builds a JSON-RPC request for the INFO method that carries a DTMF string for one call, and
 * writes it as JSON by hand. The empty constructor leaves params null, so setParams must come
 * before toJson.
 */
package app.lorveno.message;

public class DtmfMessage extends JsonRpcRequest {

    private DtmfParams params;

    public DtmfMessage() {

    }

    public void setParams(DtmfParams params) {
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

    public DtmfParams getParams() {
        return params;
    }

    public DtmfMessage(int id, String dtmf, String callId, DialogParams dialogParams) {
        super.setId(id);
        super.setMethod(VertoMethod.INFO.toString());
        params = new DtmfParams(dtmf, callId, dialogParams);
    }
}
