package app.lorveno.message;

import org.json.JSONObject;

public class MediaParams {
    private String callId;
    private String sdp;

    public MediaParams() {
    }

    public String getCallId() {
        return callId;
    }

    public String getSdp() {
        return sdp;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    public String toJson()  {
        // callId is quoted as it stands and sdp is escaped (its CR/LF); a null callId or sdp is
        // written as the quoted text "null".
        return "{\"callID\":" + "\"" + callId + "\",\"sdp\":" + JSONObject.quote(String.valueOf(sdp)) + "}";
    }

    public MediaParams(String callId, String sdp) {
        this.callId = callId;
        this.sdp = sdp;
    }
}
