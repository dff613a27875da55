/*
 * A JSON-RPC request for the answer method that holds an AnswerParams and nests its JSON under
 * params. Both argument constructors set the id and method, and the version keeps the
 * JsonRpcMessage default.
 */
package app.lorveno.message;

public class AnswerRequest extends JsonRpcRequest {

    private AnswerParams params;

    public AnswerRequest() {
    }

    public void setParams(AnswerParams params) {
        this.params = params;
    }

    /**
     * params must be set, because it is dereferenced here.
     */
    @Override
    public String toJson() {
        return "{" +
                "\"jsonrpc\":\"" + getVersion() + "\"," +
                "\"id\":" + getId() + "," +
                "\"method\":\"" + getMethod() + "\"," +
                "\"params\":" + getParams().toJson() +
                "}";
    }

    public AnswerParams getParams() {
        return params;
    }

    /**
     * Only callID is filled in here, so sdp, dialogParams and sessid serialize from null fields.
     */
    public AnswerRequest(int id, String callId) {
        super.setId(id);
        super.setMethod(VertoMethod.ANSWER.toString());
        this.params = new AnswerParams(callId);
    }

    public AnswerRequest(int id, String sdp, String sessid, DialogParams dialogParams) {
        super.setId(id);
        super.setMethod(VertoMethod.ANSWER.toString());
        this.params = new AnswerParams(sdp, sessid, dialogParams);
    }


}
