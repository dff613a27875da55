/*
 * Registration params with user credentials, a PBX address and server auth info, plus a session
 * id. toJson groups appId and md5 into a nested srvAuthInfo object and places the other values at
 * the top level.
 */
package app.lorveno.message;

public class RtcRegisterParams extends SessionBase{
    private String rtcUserId;
    private String rtcPwd;
    private String pbxAddress;
    private String appId;
    private String md5;

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getAppId() {
        return appId;
    }

    public String getMd5() {
        return md5;
    }

    public String getRtcPwd() {
        return rtcPwd;
    }

    public String getPbxAddress() {
        return pbxAddress;
    }

    public String getRtcUserId() {
        return rtcUserId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setPbxAddress(String pbxAddress) {
        this.pbxAddress = pbxAddress;
    }

    public void setRtcPwd(String rtcPwd) {
        this.rtcPwd = rtcPwd;
    }

    public void setRtcUserId(String rtcUserId) {
        this.rtcUserId = rtcUserId;
    }

    /**
     * The session id is stored through SessionBase, and the other five arguments are stored here.
     */
    public RtcRegisterParams(String rtcUserId, String rtcPwd, String pbxAddress, String appId, String md5, String sessid) {
        this.rtcUserId = rtcUserId;
        this.rtcPwd =rtcPwd;
        this.pbxAddress = pbxAddress;
        this.appId = appId;
        this.md5 = md5;
        super.setSessid(sessid);
    }


    /**
     * For example, with appId a1 and md5 m1, the nested part reads
     * "srvAuthInfo":{"appId":"a1","md5":"m1"}. Every value is placed between quotes as it is, so a
     * null prints as the text null.
     */
    public String toJson() {
        String message = "{" + "\"rtcUserId\":\"" + rtcUserId + "\""+ "," +
                "\"rtcPwd\":\"" + rtcPwd + "\"" + "," +
                "\"pbxAddress\":\"" + pbxAddress + "\"" + "," +
                "\"srvAuthInfo\":" + "{" +
                "\"appId\":\"" + appId + "\"" + "," +
                "\"md5\":\"" + md5 + "\"" + "}" + "," +
                "\"sessid\":\"" +  getSessid() + "\"" +
                "}";
        return message;
    }

}
