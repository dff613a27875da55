/*
 * Checks that the verto request classes serialize to JSON in which an SDP with quotes, backslashes
 * and CRLF line ends comes back unchanged. It also checks that hold and bare answer requests carry
 * the session and call ids.
 */
package app.lorveno.message;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

public class MessagesTest {
    private static final String SDP = "v=0\r\ns=\"quoted\" \\ name\r\nm=audio 9 RTP/AVP 0\r\n";

    @Test
    public void requestsAreJsonThatCarriesTheSdpAndSessionAsSent() throws Exception {
        DialogParams dialog = new DialogParams("fymp+bob", "fymp+alice", "c1");
        AnswerRequest answer = new AnswerRequest(3, "c1");
        answer.setParams(new AnswerParams(SDP, "s1", dialog));
        String[] requests = {
                new InviteRequest(1, SDP, "s1", dialog).toJson(),
                new AttachRequest(2, SDP, "s1", dialog).toJson(),
                answer.toJson(),
                new MediaMessage(4, "c1", SDP).toJson(),
        };
        // Each of the four requests must put the SDP under params.sdp exactly as given.
        for (String request : requests) {
            assertEquals(SDP, new JSONObject(request).getJSONObject("params").getString("sdp"));
        }
        // A hold goes out as verto.modify, with the session id and the dialog's call id in its
        // params.
        JSONObject hold = new JSONObject(new HoldMessage(5, "s1", dialog, CallAction.HOLD.toString()).toJson());
        assertEquals("verto.modify", hold.getString("method"));
        assertEquals("s1", hold.getJSONObject("params").getString("sessid"));
        assertEquals("c1", hold.getJSONObject("params").getJSONObject("dialogParams").getString("callID"));
        // An answer built without params still carries its call id under params.
        assertEquals("c1", new JSONObject(new AnswerRequest(6, "c1").toJson()).getJSONObject("params").getString("callID"));
    }
}
