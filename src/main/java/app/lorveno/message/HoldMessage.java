/*
 * Builds a MODIFY JSON-RPC request whose ModifyParams carry sessid, the dialog parameters and an
 * action string, and writes it by hand, embedding the params object's own JSON.
 */
package app.lorveno.message;

public class HoldMessage extends JsonRpcRequest {

    public HoldMessage(int id, String sessid, DialogParams dialogParams, String action) {
        super.setId(id);
        super.setMethod(VertoMethod.MODIFY.toString());
        params = new ModifyParams(sessid, dialogParams, action);
    }

    @Override
    public String toJson() {
        return "{\"jsonrpc\":" + "\"" + getVersion() + "\"" +
                ",\"id\":" + getId() +
                ",\"method\":" + "\"" + getMethod() + "\"" +
                ",\"params\":" + getParams().toJson() +
                "}";
    }

    private ModifyParams params;

    public ModifyParams getParams() {
        return params;
    }
}
