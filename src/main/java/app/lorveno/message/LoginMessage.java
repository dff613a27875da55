/*
 * Builds the LOGIN JSON-RPC request, passing appId, rtcUserId, rtcPwd, pbxAddress, md5 and sessid
 * on to RtcRegisterParams; toJson embeds that object's own JSON under params.
 */
package app.lorveno.message;

public class LoginMessage extends JsonRpcRequest {

    public LoginMessage(int id, String appId, String rtcUserId, String rtcPwd, String pbxAddress, String md5, String sessid) {
        super.setMethod(VertoMethod.LOGIN.toString());
        super.setId(id);
        params = new RtcRegisterParams(appId, rtcUserId, rtcPwd, pbxAddress, md5, sessid);
    }

    /**
     * Replaces the params built by the constructor.
     */
    public void setParams(RtcRegisterParams params) {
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

    private RtcRegisterParams params;

    public RtcRegisterParams getParams() {
        return params;
    }
}
