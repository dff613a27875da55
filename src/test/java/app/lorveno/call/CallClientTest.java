package app.lorveno.call;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.os.Message;

import app.lorveno.socket.WebSocketManager;
import callserver.CallServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CallClientTest {
    private final List<Object> events = new ArrayList<>();
    private CallServer server;
    private CallClient client;

    @Before
    public void setUp() throws Exception {
        server = CallServer.start();
        server.addAccount("alice", "pa");
        client = CallClient.getInstance(RuntimeEnvironment.getApplication(), new DmEventHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                events.add(msg.obj);
            }
        }, server.getUrl());
    }

    @After
    public void tearDown() throws Exception {
        client.logout();
        VertoPeer.until(() -> !WebSocketManager.isConnected());
        server.stop();
    }

    @Test
    public void requestsOutOfTurnAreReportedAsErrors() throws Exception {
        client.makeCall("bob", null);
        client.hangUp();
        client.sendDtmf("5");
        client.holdCall();
        client.answerCall(null, null);
        VertoPeer.until(() -> events.size() == 5);
        assertEquals(Arrays.asList(DialError.NO_LOGIN, DialError.NO_CALL, DialError.NO_ACTIVE_CALL,
                DialError.NO_ACTIVE_CALL, DialError.NO_INCOMING_CALL), events);
    }

    @Test
    public void anInviteToAnUnknownCalleeIsAnErrorFromTheServer() throws Exception {
        client.login("alice", "127.0.0.1", String.valueOf(server.getPort()), "alice", "pa");
        VertoPeer.until(() -> events.contains(CallClient.ConnectionState.Connected));
        client.makeCall("nobody", null);
        VertoPeer.until(() -> events.contains(DialError.ERROR_FROM_SERVER));
        assertEquals(CallClient.CallState.Requesting, client.getCallState());
        client.hangUp();
        assertEquals(CallClient.CallState.Destroy, client.getCallState());
    }
}
