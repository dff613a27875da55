/*
 * Adds the method name to the JSON-RPC base.
 */
package app.lorveno.message;

public class JsonRpcRequest extends JsonRpcMessage {

    private String method;

    public void setMethod(String method) {
        this.method = method;
    }

    public String getMethod() {
        return method;
    }

    /**
     * Writes only jsonrpc, id and method. Subclasses with params override this to append a params
     * key.
     */
    public String toJson() {

        return "{" +
                "\"jsonrpc\":\"" + getVersion() + "\"," +
                "\"id\":" + getId() + "," +
                "\"method\":\"" + getMethod() + "\"" +
                "}";
    }
}
