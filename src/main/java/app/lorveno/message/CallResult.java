/*
 * The result payload for call responses, which serializes only the fields that are set, in the
 * order message, callID, method, sessid.
 */
package app.lorveno.message;

public class CallResult extends SessionBase {
    private String message;
    private String callId;
    private String method;

    /**
     * A field gets a leading comma only when something already precedes it. For example, with only
     * callId c1 and sessid s1 set, the result is {"callID":"c1","sessid":"s1"}. If all four fields
     * are null, it returns an empty string rather than {}, and ResultResponse then puts that empty
     * string after its result key.
     */
    public String toJson() {
        String result = "";

        if (message!= null) {
            result = result + "\"message\":" + "\"" + message+ "\"";
        }

        if (callId != null) {
            if (!result.equals("")) {
                result = result + "," + "\"callID\":" + "\"" + callId + "\"";
            } else {
                result = "\"callID\":" + "\"" + callId + "\"";
            }
        }

        if (method != null) {
            if (!result.equals("")) {
                result = result + "," + "\"method\":" + "\"" + method + "\"";
            } else {
                result = "\"method\":" + "\"" + method +  "\"";
            }
        }

        if (getSessid() != null) {
            if (!result.equals("")) {
                result = result + "," + "\"sessid\":\"" + getSessid() + "\"";
            } else {
                result = "\"sessid\":\"" + getSessid() + "\"";
            }
        }

        if (!result.equals("")) {
            result = "{" + result + "}";
        }

        return result;
    }

    public String getCallId() {
        return callId;
    }

    public String getMessage() {
        return message;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public String getMethod() {
        return method;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
