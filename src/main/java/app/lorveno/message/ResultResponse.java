/*
 * A JSON-RPC success reply that carries a CallResult under result.
 */
package app.lorveno.message;

public class ResultResponse extends JsonRpcMessage {

    private CallResult result;

    public void setResult(CallResult result) {
        this.result = result;
    }

    public CallResult getResult() {
        return result;
    }

    /**
     * result must be set, and an all-null CallResult puts an empty string after the result key.
     */
    public String toJson() {
        return "{" +
                "\"jsonrpc\":\"" + getVersion() + "\"," +
                "\"id\":" + getId() + "," +
                "\"result\":" + getResult().toJson() +
                "}";
    }
}
