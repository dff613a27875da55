/*
 * A JSON-RPC error reply whose error member is an RpcError.
 */
package app.lorveno.message;

public class ErrorResponse extends JsonRpcMessage {
    private RpcError error;

    public void setError(RpcError error) {
        this.error = error;
    }

    public RpcError getError() {
        return error;
    }

    /**
     * error must be set because its toJson is called. The id is written unquoted, as a number.
     */
    public String toJson() {
        return "{" +
                "\"jsonrpc\":\"" + getVersion() + "\"," +
                "\"id\":" + getId() + "," +
                "\"error\":" + getError().toJson() +
                "}";
    }
}
