/*
 * Identifies a call dialog by destination number, caller number and call id, and serializes them
 * as destination_number, caller_id_number and callID. Answer, attach, bye, DTMF and invite params
 * embed this JSON under dialogParams.
 */
package app.lorveno.message;

public class DialogParams {
    private String destinationNumber;
    private String callerNumber;
    private String callId;

    public String getCallId() {
        return callId;
    }

    public String getCallerNumber() {
        return callerNumber;
    }

    public String getDestinationNumber() {
        return destinationNumber;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    public void setDestinationNumber(String destinationNumber) {
        this.destinationNumber = destinationNumber;
    }

    public void setCallerNumber(String callerNumber) {
        this.callerNumber = callerNumber;
    }

    /**
     * Values are placed between quotes as they are, and a null prints as the text null. The output
     * has a space after each comma and after the caller_id_number colon.
     */
    public String toJson() {
        return "{" +
                "\"destination_number\":" + "\"" + destinationNumber+ "\"," +
                " " +
                "\"caller_id_number\": \"" + callerNumber+ "\"," +
                " " +
                "\"callID\":" + "\"" + callId + "\"" +
                "}";
    }

    public DialogParams(String destinationNumber, String callerNumber, String callId) {
        this.destinationNumber = destinationNumber;
        this.callerNumber = callerNumber;
        this.callId = callId;
    }

    /**
     * Leaves all three fields null.
     */
    public DialogParams() {

    }

}
