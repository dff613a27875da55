/*
 * Checks that a call client that never logged in answers each call request with an error posted to
 * its event handler, in the order the requests were made.
 */
package app.lorveno.call;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.os.Message;

import com.pririvan.clocall.TestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallClientTest {
    private final List<Object> events = new ArrayList<>();

    @Test
    public void requestsOutOfTurnAreReportedAsErrors() throws Exception {
        // Never logged in, so nothing connects to this address.
        CallClient client = CallClient.getInstance(RuntimeEnvironment.getApplication(), new DmEventHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message's object is a DialError, kept in arrival order.
                events.add(msg.obj);
            }
        }, "ws://127.0.0.1:9");
        client.makeCall("bob", null);
        client.hangUp();
        client.sendDtmf("5");
        client.holdCall();
        client.answerCall(null, null);
        // The errors may arrive after the calls return, so the test waits until all five are in
        // before comparing.
        TestSupport.await(() -> events.size() == 5);
        assertEquals(Arrays.asList(DialError.NO_LOGIN, DialError.NO_CALL, DialError.NO_ACTIVE_CALL,
                DialError.NO_ACTIVE_CALL, DialError.NO_INCOMING_CALL), events);
    }
}
