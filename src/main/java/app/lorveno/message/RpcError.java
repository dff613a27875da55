/*
 * An error object with a message and a numeric code, written in that order.
 */
package app.lorveno.message;

public class RpcError {
    private  String message;
    private  int code;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * The message is placed between quotes as it is, so a null becomes the text null.
     */
    public String toJson() {
        return "{" +
                 "\"message\":\"" + message+ "\"," +
                 "\"code\":" + code +
              "}";
    }
}
