/*
 * A JSON-RPC bye request whose toJson places the ByeParams JSON under params.
 */
package app.lorveno.message;

public class ByeRequest extends JsonRpcRequest {

    private ByeParams params;

    public void setParams(ByeParams params) {
        this.params = params;
    }

    @Override
    public String toJson() {
        // params must be set, because its toJson is called directly.
        return "{" +
                "\"jsonrpc\":\"" + getVersion() + "\"," +
                "\"id\":" + getId() + ","+
                "\"method\":\"" + getMethod() + "\"," +
                "\"params\":" + getParams().toJson() +
                "}";
    }

    public ByeParams getParams() {
        return params;
    }

    /**
     * Stores the given ByeParams reference, so later changes to that object show up in the output.
     */
    public ByeRequest(int id, ByeParams byeParams) {
        super.setMethod(VertoMethod.BYE.toString());
        super.setId(id);
        this.params = byeParams;
    }

    public ByeRequest(int id, String cause, int causeCode, String sessid, DialogParams dialogParams) {
        super.setMethod(VertoMethod.BYE.toString());
        super.setId(id);
        // Sets version 2.0 explicitly, which matches the JsonRpcMessage default.
        super.setVersion("2.0");
        this.params = new ByeParams(cause, causeCode, sessid, dialogParams);

    }


    public ByeRequest() {}
}
