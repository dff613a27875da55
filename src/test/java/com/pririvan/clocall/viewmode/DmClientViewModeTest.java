/*
 * Runs the calling view model against a CallServer stub, with "alice" logged in through
 * DmClientViewMode and "bob" as a raw VertoPeer on the same server. The setup stores alice's
 * account in AppConfig, listens for call-log broadcasts, records every call and registration state
 * from the view model's LiveData, and waits for registration before it connects bob. The tests
 * then make or receive calls, drive them from either side (answer, bye, DTMF, hold, mute, relogin)
 * and check the messages bob receives, the recorded states, and the call_log rows written for
 * bob's number. The teardown closes bob, logs alice out, closes the shared call socket and stops
 * the server, in that order.
 */
package com.pririvan.clocall.viewmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pririvan.clocall.TestSupport;
import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.database.ContactDatabaseUtils;
import com.pririvan.clocall.stub.CallServer;
import com.pririvan.clocall.vo.UserInfoVO;

import app.lorveno.call.CallClient;
import app.lorveno.call.CallClient.CallState;
import app.lorveno.call.CallClient.ConnectionState;
import app.lorveno.call.DmEventHandler;
import app.lorveno.call.VertoPeer;
import app.lorveno.socket.WebSocketManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.webrtc.AudioTrack;

/**
 * Alice calls through the view model and CallClient; bob is a second client on the same call
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DmClientViewModeTest {
    /**
     * Call-log broadcasts in the order they arrived; callLogTypes waits on their count.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Every call state the view model published, in order; tests look for a state anywhere in the
     * list or check the last one.
     */
    private final List<CallState> states = new ArrayList<>();
    /**
     * Every registration state, in order, starting with those from the setup's login.
     */
    private final List<ConnectionState> registerStates = new ArrayList<>();
    private Application app;
    private CallServer server;
    private DmClientViewMode viewMode;
    private VertoPeer bob;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        server = CallServer.start();
        server.addAccount("alice", "pa");
        server.addAccount("bob", "pb");
        UserInfoVO user = new UserInfoVO();
        user.setSipAddress(server.getUrl());
        user.setVosUserName("alice");
        user.setVosUserPws("pa");
        AppConfig.getInstance().setUserInfo(user);
        // Registered before the view model exists, so no call-log broadcast is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(DmClientViewMode.ACTION_CALL_LOG));
        viewMode = new DmClientViewMode(app);
        // Observers are attached before registering, so the Connected state from the login is
        // recorded.
        viewMode.getMCallState().observeForever(states::add);
        viewMode.getMRegisterState().observeForever(registerStates::add);
        viewMode.registerWithLogin();
        TestSupport.await(() -> registerStates.contains(ConnectionState.Connected));
        // Bob connects only after alice is registered, so invites sent to "bob" and from "bob"
        // have both ends online.
        bob = new VertoPeer(server.getUrl(), "bob", "pb");
    }

    @After
    public void tearDown() throws Exception {
        bob.close();
        viewMode.logout();
        TestSupport.closeCallSocket();
        server.stop();
    }

    /** The shared client, as the call screen reaches it once the view model has registered. */
    private CallClient client() {
        // Passes an empty subclass of DmEventHandler on the main looper, together with the server
        // URL.
        return CallClient.getInstance(app, new DmEventHandler(app.getMainLooper()) {
        }, server.getUrl());
    }

    private void reached(CallState state) throws Exception {
        TestSupport.await(() -> states.contains(state));
    }

    /** Alice calls bob, whose client rings; returns the invite bob got. */
    private JSONObject callBob() throws Exception {
        viewMode.makeCall("bob");
        // Bob's client receives the invite; the caller id must be alice and the offered SDP must
        // not mention ISAC.
        JSONObject invite = bob.await("verto.invite").getJSONObject("params");
        assertEquals("alice", invite.getString("caller_id_number"));
        assertFalse(invite.getString("sdp").contains("ISAC"));
        reached(CallState.Ringback);
        return invite;
    }

    private String answeredByBob(JSONObject invite) throws Exception {
        // Bob answers with the call id from the invite; alice's client must reach Active.
        bob.call("verto.answer", invite.getString("callID"), null);
        reached(CallState.Active);
        return invite.getString("callID");
    }

    private String incomingCall(String callId) throws Exception {
        bob.call("verto.invite", callId, "alice");
        // Bob sends an invite under the given call id; alice's view model exposes bob as the
        // caller and reports call state 1.
        TestSupport.await(() -> "bob".equals(viewMode.getMCaller().getValue()));
        assertEquals(Integer.valueOf(1), viewMode.getCallState());
        return callId;
    }

    /** The type of each call-log row, oldest first, once the broadcasts have come. */
    private List<Integer> callLogTypes(int rows) throws Exception {
        // Waits for the given number of broadcasts before it reads, so every expected row has been
        // written; rows are read oldest first by _id.
        TestSupport.await(() -> broadcasts.size() == rows);
        List<Integer> types = new ArrayList<>();
        try (Cursor cursor = ContactDatabaseUtils.getDatabaseHelper(app).getReadableDatabase()
                .rawQuery("SELECT type FROM call_log WHERE number = ? ORDER BY _id", new String[]{"bob"})) {
            while (cursor.moveToNext()) {
                types.add(cursor.getInt(0));
            }
        }
        return types;
    }

    @Test
    public void registerWithGoodAndWrongCredentials() throws Exception {
        // Logs out and waits for the socket to close, so the next register starts from no
        // connection.
        viewMode.logout();
        TestSupport.await(() -> !WebSocketManager.isConnected());
        viewMode.register(server.getUrl(), "alice", "wrong");
        TestSupport.await(() -> registerStates.contains(ConnectionState.Failure));
        // the refused login closes the socket; the next login waits until it is closed
        TestSupport.await(() -> !WebSocketManager.isConnected());
        viewMode.register(server.getUrl(), "alice", "pa");
        // Connected is already in the list from the setup, so only the last state shows that the
        // second login succeeded.
        TestSupport.await(() -> registerStates.get(registerStates.size() - 1) == ConnectionState.Connected);
    }

    @Test
    public void outgoingCallHungUpLocally() throws Exception {
        // Alice hangs up an answered outgoing call: bob gets a bye for the same call id and one
        // row of type 2 is written.
        String callId = answeredByBob(callBob());
        viewMode.endCall();
        assertEquals(callId, bob.await("verto.bye").getJSONObject("params").getString("callID"));
        reached(CallState.Destroy);
        assertEquals(List.of(2), callLogTypes(1));
    }

    @Test
    public void outgoingCallHungUpByThePeer() throws Exception {
        // The same call ended by bob instead; the row written has the same type, 2.
        bob.call("verto.bye", answeredByBob(callBob()), null);
        reached(CallState.Destroy);
        assertEquals(List.of(2), callLogTypes(1));
    }

    @Test
    public void ringbackPlaysTheToneShippedUnderItsNumericId() throws Exception {
        // The tone resource is opened by numeric id; its first four bytes must read "RIFF", so the
        // resource holds a RIFF file.
        Uri tone = Uri.parse("android.resource://" + app.getPackageName() + "/2131689472");
        byte[] header = new byte[4];
        try (InputStream in = app.getContentResolver().openInputStream(tone)) {
            assertEquals(4, in.read(header));
        }
        assertEquals("RIFF", new String(header, StandardCharsets.US_ASCII));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records each shadow player as it is created and gives the tone a duration of 1000 ms
        // with no preparation delay, so the player can prepare and start.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        JSONObject invite = callBob();
        // While bob's client rings, the first player created plays the tone; answering releases
        // it, which puts it in the END state.
        assertEquals(DataSource.toDataSource(app, tone), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        answeredByBob(invite);
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void incomingCallRingsIsAnsweredAndEnds() throws Exception {
        incomingCall("in-1");
        // Alice answers through the shared client; the answer bob receives must carry an audio
        // media line.
        client().answerCall(null, null);
        assertTrue(bob.await("verto.answer").getJSONObject("params").getString("sdp").contains("m=audio 9"));
        reached(CallState.Active);
        bob.call("verto.bye", "in-1", null);
        // An answered incoming call that bob ends writes one row of type 1.
        assertEquals(List.of(1), callLogTypes(1));
    }

    @Test
    public void incomingCallEndedUnansweredIsMissedAndDeclinedIsRejected() throws Exception {
        ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
        // An incoming call that bob ends before it is answered writes one row of type 4.
        bob.call("verto.bye", incomingCall("in-1"), null);
        assertEquals(List.of(4), callLogTypes(1));
        ShadowAudioManager.AudioFocusRequest firstRing = audio.getLastAudioFocusRequest();
        incomingCall("in-2");
        // the first call gave the audio focus back when it ended, so the second one asks again
        assertNotSame(firstRing, audio.getLastAudioFocusRequest());
        // Clearing the missed-call flag before alice ends the second ringing call gives a row of
        // type 5 after the earlier 4; bob gets a bye for it.
        viewMode.setSIsMissCall(false);
        viewMode.endCall();
        bob.await("verto.bye");
        assertEquals(List.of(4, 5), callLogTypes(2));
    }

    @Test
    public void dtmfDuringACall() throws Exception {
        answeredByBob(callBob());
        // DTMF sent on an active call reaches bob as a verto.info carrying the digit.
        client().sendDtmf("5");
        assertEquals("5", bob.await("verto.info").getJSONObject("params").getString("dtmf"));
    }

    @Test
    public void holdAndUnhold() throws Exception {
        answeredByBob(callBob());
        client().holdCall();
        // Active is already in the list, so after unhold only the last state shows the call is
        // active again.
        reached(CallState.Held);
        client().unholdCall();
        TestSupport.await(() -> states.get(states.size() - 1) == CallState.Active);
    }

    @Test
    public void muteDisablesTheLocalAudioTrack() throws Exception {
        answeredByBob(callBob());
        AudioTrack track = localAudioTrack();
        // Muting and unmuting switch the enabled flag on the local audio track of the media
        // session.
        client().setMuted(true);
        assertFalse(track.enabled());
        client().setMuted(false);
        assertTrue(track.enabled());
    }

    /** The local audio track of the client's current media session. */
    private AudioTrack localAudioTrack() throws Exception {
        // Reads CallClient's private mediaSession field and that object's private localAudioTrack
        // field by reflection, since the track has no accessor.
        Field session = CallClient.class.getDeclaredField("mediaSession");
        session.setAccessible(true);
        Object mediaSession = session.get(client());
        Field track = mediaSession.getClass().getDeclaredField("localAudioTrack");
        track.setAccessible(true);
        return (AudioTrack) track.get(mediaSession);
    }

    @Test
    public void dialingAgainDuringACallLeavesMuteOnThatCall() throws Exception {
        answeredByBob(callBob());
        AudioTrack track = localAudioTrack();
        // A second makeCall while a call is active must not replace that call's media, so mute
        // still acts on the track taken before it.
        viewMode.makeCall("bob");
        client().setMuted(true);
        assertFalse(track.enabled());
    }

    @Test
    public void dialingBeforeRegistrationIsIgnored() {
        // A view model that never registered is asked to dial; the test passes if this returns
        // without throwing.
        new DmClientViewMode(app).makeCall("bob");
    }

    @Test
    public void reloginDuringACallAttachesToIt() throws Exception {
        String callId = answeredByBob(callBob());
        // Closing the socket in the middle of a call drops the registration to Disconnected.
        WebSocketManager.close();
        TestSupport.await(() -> registerStates.contains(ConnectionState.Disconnected));
        viewMode.registerWithLogin();
        // Logging in again passes through Recovering back to Active on the same call, so bob's
        // later bye under the old id ends it and writes a type 2 row.
        reached(CallState.Recovering);
        TestSupport.await(() -> states.get(states.size() - 1) == CallState.Active);
        bob.call("verto.bye", callId, null);
        assertEquals(List.of(2), callLogTypes(1));
    }

    @Test
    public void anInviteTheServerRefusesEndsTheCall() throws Exception {
        // The server has no account "nobody", so the invite is refused; the call is destroyed and
        // exactly one call-log broadcast is sent.
        viewMode.makeCall("nobody");
        reached(CallState.Destroy);
        assertEquals(1, broadcasts.size());
    }
}
