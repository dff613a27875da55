/*
 * Runs the outgoing-call flow twice in a row for a registered SIP user, dialling 1002 on the dial
 * pad each time. In each round the remote peer answers over verto, and the call screen is held,
 * resumed and hung up. At the end the call log must show a single row for 1002. setUp adds account
 * 1002 to the host's call server and connects a peer as that account. tearDown closes the peer
 * before it stops the host.
 */
package com.pririvan.clocall.ui.dial;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pririvan.clocall.R;
import com.pririvan.clocall.ScreenHost;
import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.ext.UiExtKtKt;
import com.pririvan.clocall.ui.main.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.lorveno.call.CallClient;
import app.lorveno.call.VertoPeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Two calls dialled in a row on the dial pad to a peer on the call server stand-in, each through its
 * own call screen and back to the call log.
 */
@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {
    private ScreenHost host;
    private VertoPeer peer;

    @Before
    public void setUp() throws Exception {
        host = ScreenHost.start();
        host.calls.addAccount("1002", "pb");
        // The peer logs in as 1002 so that invites dialled to 1002 reach it. It must be connected
        // before any round dials.
        peer = new VertoPeer(host.calls.getUrl(), "1002", "pb");
    }

    @After
    public void tearDown() throws Exception {
        // The peer is closed first, while the host's call server is still running.
        peer.close();
        host.stop();
    }

    /**
     * Reads the call screen's state label as plain text. The test compares it with "ACTIVE" and
     * "HELD".
     */
    private static String state(CallActivity call) {
        return ((TextView) call.findViewById(R.id.text_state)).getText().toString();
    }

    @Test
    public void twoOutgoingCallsFromTheDialPadEachKeepTheirScreenAndEndAsACallLogRow() throws Exception {
        host.sipUser("alice", "pa");
        ScreenHost.grantPermissions();
        ScreenHost.launch();
        MainActivity main = ScreenHost.next(MainActivity.class);
        // Dialling starts only after the call view model reports registration as Connected.
        TestSupport.await(() -> UiExtKtKt.getCallViewModel(main).getMRegisterState().getValue()
                == CallClient.ConnectionState.Connected);
        for (int round = 0; round < 2; round++) {
            main.findViewById(R.id.fab_dial).performClick();
            // Running the queued main-thread work lets the dial pad appear before it is looked up.
            ShadowLooper.idleMainLooper();
            View dialpad = main.findViewById(R.id.dialpad_view);
            // A long press on delete clears the digit field. Without it, the second round would
            // append 1002 to the digits left by the first round.
            main.findViewById(R.id.dial_delete).performLongClick();
            for (int key : new int[]{R.id.dial_num_1, R.id.dial_num_0, R.id.dial_num_0, R.id.dial_num_2}) {
                dialpad.findViewById(key).performClick();
            }
            main.findViewById(R.id.fab_call).performClick();

            CallActivity call = ScreenHost.next(CallActivity.class);
            assertEquals("1002", ((TextView) call.findViewById(R.id.text_name)).getText().toString());
            // Blocks until the peer receives a verto.invite, then answers with that invite's
            // callID so the answer matches this call.
            JSONObject invite = peer.await("verto.invite").getJSONObject("params");
            peer.call("verto.answer", invite.getString("callID"), null);
            TestSupport.await(() -> "ACTIVE".equals(state(call)));
            assertFalse(call.isFinishing());
            assertEquals(View.VISIBLE, call.findViewById(R.id.layout_in_call).getVisibility());
            // The hold control toggles: the first click leads to HELD and the second back to
            // ACTIVE.
            call.findViewById(R.id.hold_ctv).performClick();
            TestSupport.await(() -> "HELD".equals(state(call)));
            call.findViewById(R.id.hold_ctv).performClick();
            TestSupport.await(() -> "ACTIVE".equals(state(call)));

            // The hangup button is a compound view, so the click goes to its inner image.
            call.findViewById(R.id.hangup_btn).findViewById(R.id.image_call_control).performClick();
            // The peer must see verto.bye before the screen is expected to finish.
            peer.await("verto.bye");
            TestSupport.await(call::isFinishing);
        }
        ListView calls = main.findViewById(R.id.list_call_log);
        // Two calls went to the same number, yet the list is expected to hold exactly one row.
        TestSupport.await(() -> calls.getAdapter().getCount() == 1);
        View row = calls.getAdapter().getView(0, null, calls);
        assertEquals("1002", ((TextView) row.findViewById(R.id.text_name)).getText().toString());
        assertTrue(main.findViewById(R.id.text_empty).getVisibility() != View.VISIBLE);
    }
}
