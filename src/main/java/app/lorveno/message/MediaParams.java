package app.lorveno.message;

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
        // Values are quoted as they stand, so a null callId or sdp is written as the quoted text
        // "null".
        return "{\"callID\":" + "\"" + callId + "\",\"sdp\":" + "\"" + sdp + "\"}";
    }

    public MediaParams(String callId, String sdp) {
        this.callId = callId;
        this.sdp = sdp;
    }
}
