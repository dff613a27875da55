/*
 * The base for JSON-RPC messages, holding the version and numeric id shared by requests and
 * responses.
 */
package app.lorveno.message;

public class JsonRpcMessage {

    // Default value of the "jsonrpc" field
    private String version = "2.0";
    /**
     * Stays 0 until setId is called, and every toJson writes it unquoted.
     */
    private int id;

    public JsonRpcMessage() {}

    public int getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setVersion(String version) {
        this.version = version;
    }

}
