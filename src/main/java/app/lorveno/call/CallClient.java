package app.lorveno.call;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.lorveno.media.MediaSession;
import app.lorveno.message.AnswerParams;
import app.lorveno.message.AnswerRequest;
import app.lorveno.message.AttachRequest;
import app.lorveno.message.ByeRequest;
import app.lorveno.message.CallAction;
import app.lorveno.message.CallErrorResult;
import app.lorveno.message.CallResult;
import app.lorveno.message.DialogParams;
import app.lorveno.message.DtmfMessage;
import app.lorveno.message.ErrorResponse;
import app.lorveno.message.HoldMessage;
import app.lorveno.message.InviteRequest;
import app.lorveno.message.JsonRpcRequest;
import app.lorveno.message.LoginMessage;
import app.lorveno.message.ResultResponse;
import app.lorveno.message.RpcError;
import app.lorveno.message.VertoMethod;
import app.lorveno.socket.WebSocketManager;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * CallClient - A (singleton) web phone object that communicates with
 * the server using the verto JSON-RPC protocol over a WebSocket connection.
 */
public final class CallClient implements WebSocketManager.SocketCallback, MediaSession.MediaListener {
	/**
	 * The static instance keeps the Context it was given.
	 */
	@SuppressLint("StaticFieldLeak")
	private static CallClient instance = null;
	private final String logTag = "DmClient";
	private static int requestId = 1;
	private MediaSession mediaSession;
	private CallState callState;
	private DialogParams callInfo;
	private Context context;
	private String remoteSdp;
	private String sessionId;
	private DmEventHandler handler;
	private String serverAddress;
	private String userName;
	private String serverHost;
	private String serverPort;
	private String displayName;
	private String password;
	private ConnectionState connectionState;
	private HashMap<Integer, String> pendingMessages; // key: requestId, value: dtmf digit
	private Timer hangupTimer = null;
	private Timer loginTimer = null;

	public enum CallState {
		New("NEW"), Requesting("REQUESTING"), Trying("TRYING"), Ringing("RINGING")
		, Early("EARLY"), Recovering("RECOVERING"), Answering("ANSWERING")
		, Active("ACTIVE"), Hangup("HANGUP"), Destroy("DESTROY")
		, Ringback("RINGBACK"), Held("HELD");

		private CallState(String state) {
			this.state = state;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		@Override
		@NonNull
		public String toString() {
			return this.state;
		}

		private String state;
	}

	public enum ConnectionState {
		Connected("CONNECTED"), Disconnected("DISCONNECTED")
		, Failure("FAILURE");

		private ConnectionState(String state) {
			this.state = state;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		@Override
		@NonNull
		public String toString() {
			return this.state;
		}

		private String state;
	}

	/**
	 * Checks whether the connection may move to the given state.
	 *
	 * @param newState the state client is going to change to.
	 * @return allowed or not
	 */
	private boolean isConnectionChangeAllowed(ConnectionState newState) {
		// Connected may only drop to Disconnected, so a move straight to Failure is refused while
		// connected.
		switch (connectionState) {
			case Connected: {
				return (newState == ConnectionState.Disconnected);
			}
			case Disconnected: {
				return (newState == ConnectionState.Connected
						|| newState == ConnectionState.Failure);
			}
			case Failure: {
				return (newState == ConnectionState.Connected
						|| newState == ConnectionState.Disconnected);
			}
			default: {
				break;
			}
		}

		return false;
	}

	/**
	 * Checks whether the call may move to the given state.
	 *
	 * @param newState the state call is going to change to.
	 * @return allowed or not
	 */
	private boolean isCallChangeAllowed(CallState newState) {
		// Destroy is the idle state. A call leaves it only as New (outgoing) or Ringing
		// (incoming), and it returns to it only through Hangup.
		switch (callState) {
			case Active: {
				return (newState == CallState.Recovering
						|| newState == CallState.Held
						|| newState == CallState.Hangup);
			}
			case Early:
			case Answering:
			case Held: {
				return (newState == CallState.Active
						|| newState == CallState.Hangup);
			}
			case Recovering:
			case Ringing: {
				return (newState == CallState.Answering
						|| newState == CallState.Hangup);
			}
			case Requesting: {
				return (newState == CallState.Trying
						|| newState == CallState.Hangup);
			}
			case Trying: {
				return (newState == CallState.Active
						|| newState == CallState.Early
						|| newState == CallState.Hangup
						|| newState == CallState.Ringback);
			}
			case New: {
				return (newState == CallState.Requesting
						|| newState == CallState.Hangup);
			}
			case Ringback: {
				return (newState == CallState.Early
						|| newState == CallState.Active
						|| newState == CallState.Hangup);
			}
			case Hangup: {
				return (newState == CallState.Destroy);
			}
			case Destroy: {
				return (newState == CallState.Ringing
						|| newState == CallState.New);
			}
			default: {
				break;
			}
		}

		return false;
	}

	private CallClient(Context context, DmEventHandler handler,
					   @Nullable String serverAddress) {
		this.context = context;
		this.handler = handler;
		this.serverAddress = serverAddress;

		// Socket events always go to the most recently created client.
		WebSocketManager.setCallback(this);

		callInfo = new DialogParams();
		callState = CallState.Destroy;
		connectionState = ConnectionState.Disconnected;
		pendingMessages = new HashMap<>();

		// A local session id is used until the server returns its own sessid at login.
		sessionId = UUID.randomUUID().toString();
	}

	/**
	 * Get the instance of CallClient.
	 * A new instance is created when the server address changes.
	 *
	 * @param context       the running android applications context.
	 * @param handler       the reference of the event handler that
	 *                      communicates with UI thread.
	 * @param serverAddress the server address
	 * @return the shared client
	 */
	public static CallClient
	getInstance(@NonNull Context context, @NonNull DmEventHandler handler,
				@Nullable final String serverAddress) {
		// The singleton is replaced only when the address differs, with null compared as a value.
		// With the same address, the context and handler passed here are ignored.
		if (instance != null) {
			if (instance.serverAddress == null && serverAddress != null
					|| instance.serverAddress != null
					&& !instance.serverAddress.equals(serverAddress)) {
				instance = null;
			}
		}

		if (instance == null) {
			instance = new CallClient(context, handler, serverAddress);
		}

		return instance;
	}

	private void startCall(String callee, String callId) {
		// An empty callee is only logged; no error reaches the handler.
		if (callee.length() > 0) {
			if (connectionState == ConnectionState.Connected) {
				// a new call can only be made while no other call exists.
				if (setCallState(CallState.New)) {
					// A null or blank callId is replaced by a random UUID.
					if (callId == null || callId.trim().equals("")) {
						final String callIdNew = UUID.randomUUID().toString();
						callInfo.setCallId(callIdNew);
					} else {
						callInfo.setCallId(callId);
					}
					callInfo.setCallerNumber(userName);
					callInfo.setDestinationNumber("fymp+" + callee);
					pendingMessages.clear();
					// The media session reports its SDP through onLocalSdp. That is where the
					// state moves from New to Requesting and the invite is sent.
					mediaSession.startMedia();

					Log.d(logTag, "start a new call");
				} else {
					Log.w(logTag, "call exists");
					sendError(DialError.CALL_EXIST);
				}
			} else {
				Log.w(logTag, "pls login firstly, before starting a call");
				sendError(DialError.NO_LOGIN);
			}
		} else {
			Log.e(logTag, "callee is empty");
		}
	}

	private void createMediaSession(ViewGroup localView,
									ViewGroup remoteView) {
		synchronized (this) {
			mediaSession = new MediaSession(context, localView, remoteView);
			mediaSession.setListener(this);
		}
	}

	private void sendError(DialError error) {
		// what 8 carries a DialError. The other codes used here are 5 for call state, 6 for a DTMF
		// ack, 7 for connection state, and 3 or 4 for an incoming call.
		Message msg = handler.obtainMessage(8, error);

		handler.sendMessage(msg);
	}

	/**
	 * Sends a request and advances the request id.
	 *
	 * @param message the request to send
	 * @return whether the socket was connected
	 */
	private boolean sendIfLoggedIn(String message) {
		if (WebSocketManager.isConnected()) {
			// Advanced only after a successful send, so a request built with the current requestId
			// carries the id that is pending when its reply comes back. Nothing is advanced when
			// the socket is closed.
			++requestId;
			WebSocketManager.send(message);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sends an error response to a request from the server.
	 *
	 * @param id      the id of the request
	 * @param message the error message
	 */
	private void sendErrorResponse(int id, String message) {
		ErrorResponse errResponse = new ErrorResponse();
		errResponse.setId(id);

		RpcError error = new RpcError();
		error.setMessage(message);
		// The reply echoes the server's request id.
		error.setCode(-32002);
		errResponse.setError(error);

		sendRaw(errResponse.toJson());
	}

	/**
	 * Used for replies to server requests. These reuse the server's id, so unlike sendIfLoggedIn
	 * this leaves requestId unchanged.
	 */
	private boolean sendRaw(String raw) {
		if (WebSocketManager.isConnected()) {
			WebSocketManager.send(raw);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * the only place to change call's state
	 * which exclusive to the method: isCallChangeAllowed(newState)
	 *
	 * @param newState the state call is going to change to.
	 * @return allowed or not
	 */
	private boolean setCallState(CallState newState) {
		if (isCallChangeAllowed(newState)) {
			callState = newState;
			Log.d(logTag, "Set Call State " + newState.toString());

			Message msg = handler.obtainMessage(5
					, newState);

			handler.sendMessage(msg);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * the only place to change connection state
	 * which exclusive to the method: isConnectionChangeAllowed(newState)
	 *
	 * @param newState the state connection is going to change to
	 * @return allowed or not
	 */
	private boolean setConnectionState(ConnectionState newState) {
		if (isConnectionChangeAllowed(newState)) {
			connectionState = newState;
			Log.d(logTag,
					"Set Connection State " + newState.toString());
			// After a (re)login while a call is still in progress, that call is torn down after 10
			// s. Only verto.media, verto.answer, verto.attach or verto.bye cancel this first.
			if (newState == ConnectionState.Connected) {
				if (callState != CallState.Hangup
						&& callState != CallState.Destroy) {
					startHangupTimer(10000);
				}
			} else {
				// Every other connection state stops the ping timer.
				cancelLoginTimer();
			}

			Message msg = handler.obtainMessage(7,
					newState);
			handler.sendMessage(msg);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * cancel Hangup Timer.
	 */
	private void cancelHangupTimer() {
		if (hangupTimer != null) {
			Log.d(logTag, "shutdown hangup Timer");
			hangupTimer.cancel();
			hangupTimer = null;
		}
	}

	/**
	 * cancel Login Timer.
	 */
	private void cancelLoginTimer() {
		if (loginTimer != null) {
			Log.d(logTag, "shutdown login Timer");
			loginTimer.cancel();
			loginTimer = null;
		}
	}

	/**
	 * start Hangup Timer.
	 *
	 * @param hangupDelay the timeout in milliseconds to try hanging up the
	 *                    current call.
	 */
	private void startHangupTimer(int hangupDelay) {
		// A timer that is already running is kept, so its delay is not restarted.
		if (hangupTimer == null) {
			Log.d(logTag, "the current call will be hungup after "
					+ hangupDelay + "ms.");
			hangupTimer = new Timer();

			TimerTask timeoutHangup = new TimerTask() {
				@Override
				public void run() {
					Log.d(logTag, "timeoutHangup fired!");

					synchronized (CallClient.this) {
						releaseMediaSession();
						// The Hangup change is refused when the call is already idle, and Destroy is
						// then refused as well.
						setCallState(CallState.Hangup);
						setCallState(CallState.Destroy);
						hangupTimer = null;
					}
				}
			};

			hangupTimer.schedule(timeoutHangup, hangupDelay);
		}
	}

	/**
	 * start Login Timer.
	 *
	 * @param pingTimer the interval in milliseconds to ping the server.
	 */
	private void startLoginTimer(int pingTimer) {
		if (loginTimer == null) {
			Log.d(logTag, "the session will ping every " + pingTimer
					+ " ms.");
			loginTimer = new Timer();
			TimerTask timeoutLogin = new TimerTask() {
				@Override
				public void run() {
					Log.d(logTag, "timeoutLogin fired!");

					JsonRpcRequest ping = new JsonRpcRequest();
					ping.setMethod("verto.ping");
					ping.setId(requestId);

					Log.d(logTag, ping.toJson());

					sendIfLoggedIn(ping.toJson());
				}
			};

			// The first ping goes out after one interval, then one every interval. Each ping takes
			// its own requestId.
			loginTimer.schedule(timeoutLogin, pingTimer, pingTimer);
		}
	}

	private void releaseMediaSession() {
		synchronized (this) {
			if (mediaSession != null) {
				mediaSession.release();
				mediaSession = null;
			}
		}
	}

	/**
	 * Called with the SDP created by the media session; sends it as an
	 * invite, attach or answer depending on the call state.
	 *
	 * @param remoteSdp the SDP reported by the media session
	 */
	@Override
	public void onLocalSdp(String remoteSdp) {
		// Requesting is allowed only from New, so this branch belongs to an outgoing call. The
		// state changes before the invite is sent.
		if (setCallState(CallState.Requesting)) {
			sendIfLoggedIn((new InviteRequest(requestId, remoteSdp
					, sessionId, callInfo)).toJson());
		} else if (callState == CallState.Recovering) {
			// recovering mode; Answering is set before the attach goes out, as its reply moves it on
			setCallState(CallState.Answering);
			sendIfLoggedIn((new AttachRequest(requestId, remoteSdp
					, sessionId, callInfo)).toJson());
		} else if (callState == CallState.Ringing) {
			AnswerParams answerParams = new AnswerParams(remoteSdp
					, sessionId, callInfo);

			AnswerRequest request = new AnswerRequest(requestId, callInfo.getCallId());
			request.setParams(answerParams);

			setCallState(CallState.Answering);

			sendIfLoggedIn(request.toJson());
		} else {
			Log.d(logTag, "current callState is " + callState.toString()
					+ ", so startCall can't be allowed!");
		}
	}

	/**
	 * Sends the login request again whenever the socket connection opens.
	 */
	@Override
	public void onConnected() {
		// Runs on every socket open. It resends the login stored by login(), so a reconnect logs
		// in again without the caller.
		if (userName != null) {
			LoginMessage login = new LoginMessage(requestId, userName
					, serverHost, serverPort, displayName, password
					, sessionId);

			sendIfLoggedIn(login.toJson());
		}
	}

	/**
	 * the socket connection failed.
	 */
	@Override
	public void onConnectFailed() {
		setConnectionState(ConnectionState.Failure);
	}

	@Override
	public void onIceDisconnected() {
	}

	/**
	 * the socket connection was lost.
	 */
	@Override
	public void onDisconnected() {
		setConnectionState(ConnectionState.Disconnected);
	}

	/**
	 * Handles a message from the server.
	 *
	 * @param message the response, request or notification message
	 *                from server in verto protocol.
	 * @throws JSONException if the message is not a JSON object
	 */
	@Override
	public synchronized void onMessage(String message) throws JSONException {
		JSONObject json = new JSONObject(message);

		try {
			JSONObject result = json.optJSONObject("result");
			// getInt throws when "id" is missing or not a number. The catch below then drops the
			// whole message, including any notification that lacks an id.
			int requestIdAck = json.getInt("id");

			if (result != null) {
				// a response to one of our requests
				final String msg = result.optString("message");
				// A result without "sessid" is dropped the same way.
				final String sess = result.getString("sessid");
				final String action = result.optString("action");
				final String holdState = result.optString("holdState");

				// Any sessid is adopted on login. Every later branch ignores results from another
				// session.
				if (msg.equals("logged in")) {
					if (!sessionId.equals(sess)) {
						sessionId = sess;
						Log.d(logTag, "save sessid: " + sess);
					}

					setConnectionState(ConnectionState.Connected);
					return;
				} else if (msg.equals("CALL CREATED") && sessionId.equals(sess)) {
					setCallState(CallState.Trying);
					return;
				} else if (msg.equals("CALL ENDED") && sessionId.equals(sess)) {
					setCallState(CallState.Destroy);
					return;
				} else if (msg.equals("SENT") && sessionId.equals(sess)) {
					// An unknown id gives null, which is still posted as what 6.
					final String dtmfReq = pendingMessages.remove(requestIdAck);

					Message callBack = handler.obtainMessage(6);
					callBack.obj = dtmfReq;

					handler.sendMessage(callBack);
					return;
				} else if (action.equals("hold") && sessionId.equals(sess)) {
					if (holdState.equals("held")) {
						setCallState(CallState.Held);
					}
				} else if (action.equals("unhold") && sessionId.equals(sess)) {
					if (holdState.equals("active")) {
						setCallState(CallState.Active);
					}
				} else if (sessionId.equals(sess)) {
					if (callState == CallState.Answering) {
						setCallState(CallState.Active);
					}
					return;
				}
			}

			// a request or notification from the server; responses not
			// handled above are checked here as well.
			final String method = json.optString("method");
			final JSONObject params = json.optJSONObject("params");

			switch (method) {
				case "verto.media": {
					if (params != null) {
						final String sdp = params.optString("sdp");
						if (!sdp.equals("")) {
							// Early is allowed only from Trying or Ringback. A media message in
							// any other state gets no reply.
							if (setCallState(CallState.Early)) {
								remoteSdp = sdp;

								mediaSession.setRemoteSdp(sdp);
								cancelHangupTimer();

								// Immediately send back a response to this request.
								ResultResponse resultResponse = new ResultResponse();
								resultResponse.setId(requestIdAck);

								CallResult result2 = new CallResult();
								result2.setMethod(VertoMethod.MEDIA.toString());

								resultResponse.setResult(result2);

								sendRaw(resultResponse.toJson());
							}
						}
					}
					break;
				}
				case "verto.invite": {
					if (params != null) {
						final String sdp = params.optString("sdp");
						if (!sdp.equals("")) {
							// Ringing is allowed only from Destroy, so an invite that arrives
							// during a call is not acknowledged.
							if (setCallState(CallState.Ringing)) {
								// necessary to parse and save callee and caller
								callInfo = new DialogParams();
								callInfo.setCallId(params.getString("callID"));
								callInfo.setCallerNumber(params.getString("caller_id_number"));
								callInfo.setDestinationNumber(params.getString("callee_id_number"));

								// Immediately send back a response to this request
								ResultResponse resultResponse = new ResultResponse();
								resultResponse.setId(requestIdAck);

								CallResult result2 = new CallResult();
								result2.setMessage("CALL CREATED");
								result2.setSessid(sessionId);
								result2.setCallId(callInfo.getCallId());

								resultResponse.setResult(result2);

								sendRaw(resultResponse.toJson());

								// Save remote SDP.
								remoteSdp = sdp;

								pendingMessages.clear();

								final Message msg = handler.obtainMessage();
								// what 3 announces a video call and what 4 a voice call. Any value
								// other than the string "true" counts as voice.
								if (params.optString("withVideo").equals("true")) {
									msg.what = 3;
								} else {
									msg.what = 4;
								}
								msg.obj = callInfo.getCallerNumber();

								handler.sendMessage(msg);
							}
						}
					}
					break;
				}
				case "verto.bye": {
					if (params != null) {
						// Cancelled even when the Hangup change is refused.
						cancelHangupTimer();

						if (setCallState(CallState.Hangup)) {
							releaseMediaSession();

							// Immediately send back a response to this request.
							ResultResponse resultResponse = new ResultResponse();
							resultResponse.setId(requestIdAck);

							CallErrorResult result2 = new CallErrorResult();
							result2.setMessage("CALL ENDED");
							result2.setSessid(sessionId);
							result2.setCallId(callInfo.getCallId());
							// cause and causeCode are required by getString and getInt.
							result2.setCause(params.getString("cause"));
							result2.setCauseCode(params.getInt("causeCode"));

							resultResponse.setResult(result2);

							sendRaw(resultResponse.toJson());

							setCallState(CallState.Destroy);
						}
					}
					break;
				}
				case "verto.answer": {
					if (params != null) {
						cancelHangupTimer();

						final String paramsCallId = params.getString("callID");
						// Messages for another call id are ignored without a reply.
						if (paramsCallId.equals(callInfo.getCallId())) {
							if (setCallState(CallState.Active)) {
								final String localSdp = params.optString("sdp");
								// An empty sdp keeps the one stored earlier.
								if (!localSdp.equals("")) {
									remoteSdp = localSdp;
									mediaSession.applyAnswer(localSdp);
								}

								// Immediately send back a response to this request.
								ResultResponse resultResponse = new ResultResponse();
								resultResponse.setId(requestIdAck);

								CallResult result2 = new CallResult();
								result2.setMethod(VertoMethod.ANSWER.toString());

								resultResponse.setResult(result2);

								sendRaw(resultResponse.toJson());
							}
						}
					}
					break;
				}
				case "verto.attach": {
					if (params != null) {
						final String paramsCallId = params.getString("callID");
						if (paramsCallId.equals(callInfo.getCallId())) {
							// Recovering is allowed only from Active.
							if (setCallState(CallState.Recovering)) {
								// Immediately send back a response to this request.
								ResultResponse resultResponse = new ResultResponse();
								resultResponse.setId(requestIdAck);

								CallResult result2 = new CallResult();
								result2.setMethod(VertoMethod.ATTACH.toString());
								result2.setSessid(sessionId);

								resultResponse.setResult(result2);

								sendRaw(resultResponse.toJson());

								cancelHangupTimer();

								// Save remote SDP.
								final String localSdp = params.optString("sdp");
								remoteSdp = localSdp;

								// The media session answers through onLocalSdp, which sends the
								// attach and moves to Answering.
								mediaSession.acceptSdp(localSdp);
							}
						}
					}
					break;
				}
				case "verto.ringing": {
					if (params != null) {
						final String paramsCallId = params.getString("callID");
						if (paramsCallId.equals(callInfo.getCallId())) {
							// Ringback is allowed only from Trying.
							if (setCallState(CallState.Ringback)) {
								// Immediately send back a response to this request.
								ResultResponse resultResponse = new ResultResponse();
								resultResponse.setId(requestIdAck);

								CallResult result2 = new CallResult();
								result2.setMethod(VertoMethod.RINGING.toString());

								resultResponse.setResult(result2);

								sendRaw(resultResponse.toJson());
							}
						}
					}
					break;
				}
				default: {
					// expect to catch error response goes here.
					final JSONObject e = json.optJSONObject("error");
					if (e != null) {
						final String msg = e.getString("message");
						Log.d(logTag, "Received error: " + msg);

						// Only these two messages count as login failures. They close the socket
						// instead of touching the call.
						if (msg.equals("Login Incorrect")
								|| msg.equals("Authentication Failure")) {
							setConnectionState(ConnectionState.Failure);
							WebSocketManager.close();
						} else {
							sendError(DialError.ERROR_FROM_SERVER);
							// Destroy is accepted only from Hangup, so in other states only the
							// error report takes effect.
							setCallState(CallState.Destroy);
						}
					}

					break;
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * create the local media session and apply the remote SDP of the
	 * incoming call.
	 *
	 * @param selfVideoContainer   the container for the local video stream.
	 *                             This param can be null for Voip.
	 * @param remoteVideoContainer the container for the remote video stream.
	 *                             This param can also be null for Voip.
	 */
	public void answerCall(@Nullable ViewGroup selfVideoContainer,
						   @Nullable ViewGroup remoteVideoContainer) {
		// The remote SDP was saved by verto.invite. Feeding it in makes the media session call
		// onLocalSdp in the Ringing state, which sends the answer.
		if (callState == CallState.Ringing) {
			createMediaSession(selfVideoContainer, remoteVideoContainer);
			mediaSession.acceptSdp(remoteSdp);
			Log.d(logTag, "answer a call");
		} else {
			Log.w(logTag, "no incoming call");
			sendError(DialError.NO_INCOMING_CALL);
		}
	}

	/**
	 * start the current media session, if any.
	 */
	public void startMedia() {
		synchronized (this) {
			if (mediaSession != null) {
				mediaSession.start();
			}
		}
	}

	/**
	 * get current connection state
	 *
	 * @return {@link ConnectionState}
	 */
	public ConnectionState getConnectionState() {
		return connectionState;
	}

	/**
	 * get current call state
	 *
	 * @return {@link CallState}
	 */
	public CallState getCallState() {
		return callState;
	}

	/**
	 * hang up a call
	 * This method cancels the hangup timer, releases the media session and
	 * resets the call so that a new call could be generated on the "current"
	 * websocket connection.
	 */
	public void hangUp() {
		cancelHangupTimer();
		// Hangup is refused for an idle or already ending call. That refusal is reported as
		// NO_CALL.
		if (setCallState(CallState.Hangup)) {
			releaseMediaSession();
			// The bye uses cause "NORMAL_CLEARING" with code 16. It is built after the media is
			// released, from callInfo, which stays set.
			final ByeRequest request = new ByeRequest(requestId,
					"NORMAL_CLEARING"
					, 16
					, sessionId, callInfo);

			Log.d(logTag, "hangup a call");

			sendIfLoggedIn(request.toJson());

			// The local call ends even when the bye could not be sent.
			setCallState(CallState.Destroy);

			Log.d(logTag, "though the signaling channel is closed, local endpoint is still ended if it exists");
		} else {
			Log.w(logTag, "no call to hangup");
			sendError(DialError.NO_CALL);
		}
	}

	public void holdCall() {
		// The state is not changed here. Held is set only when the server's reply reports
		// holdState "held".
		if (callState == CallState.Active) {
			final HoldMessage holdMessage = new HoldMessage(requestId
					, sessionId
					, callInfo
					, CallAction.HOLD.toString());
			Log.d(logTag, holdMessage.toJson());

			sendIfLoggedIn(holdMessage.toJson());
		} else {
			Log.w(logTag, "no call that can be held");
			sendError(DialError.NO_ACTIVE_CALL);
		}
	}

	/**
	 * Perform the authentication with the server
	 * based on username and password. Connects first if the socket is not open.
	 *
	 * @param username    use in callerName and callerNumber
	 * @param hostName    the server host
	 * @param hostPort    the server port
	 * @param displayName use in callerIdName and calleeIdName
	 * @param password    the password of the user
	 */
	public void login(@NonNull String username, @NonNull String hostName
			, @NonNull String hostPort, @NonNull String displayName
			, @NonNull String password) {
		// The stored name carries this prefix, and it is also used as the caller number of
		// outgoing calls.
		userName = "fymp+" + username;
		serverHost = hostName;
		serverPort = hostPort;
		this.displayName = displayName;
		this.password = password;

		final LoginMessage login = new LoginMessage(requestId, userName
				, serverHost, serverPort, displayName, password, sessionId);

		// Without an open socket, connect first. onConnected then sends the login built from the
		// fields just stored.
		if (!sendIfLoggedIn(login.toJson())) {
			WebSocketManager.connect(serverAddress);
		}
	}

	public void logout() {
		// From Failure or Disconnected this change is refused, so the ping timer is then left as
		// it is. The call state is not touched.
		setConnectionState(ConnectionState.Disconnected);
		releaseMediaSession();
		WebSocketManager.close();
		Log.d(logTag, "logout");
	}

	/**
	 * Send a dtmf representing a digit to remote party.
	 *
	 * @param dtmf a string of exactly one character; anything else is
	 *             reported as an invalid dtmf
	 */
	public void sendDtmf(@NonNull String dtmf) {
		if (callState == CallState.Active) {
			// Exactly one character. For example "5" is sent, while "" or "12" is reported as
			// INVALID_DTMF.
			if (dtmf.length() == 1) {
				final DtmfMessage dtmfMessage = new DtmfMessage(requestId, sessionId
						, dtmf, callInfo);
				// Keyed by the same requestId the message carries, because sendIfLoggedIn advances
				// it only after sending. The "SENT" reply with that id removes the digit.
				pendingMessages.put(requestId, dtmf);

				sendIfLoggedIn(dtmfMessage.toJson());

				Log.d(logTag, "send dtmf " + dtmf);
			} else {
				Log.w(logTag, "dtmf length is not 1");
				sendError(DialError.INVALID_DTMF);
			}
		} else {
			Log.w(logTag, "no active call, dtmf cannot be sent");
			sendError(DialError.NO_ACTIVE_CALL);
		}
	}

	/**
	 * Create a media session and start a new call.
	 * Call state will be switched to New accordingly.
	 *
	 * @param callee               the callee number.
	 * @param callId               the global unique call identifier.
	 * @param selfVideoContainer   the container for the local video stream.
	 * @param remoteVideoContainer the container for the remote video stream.
	 */
	public void makeCallWithViews(@NonNull String callee, @Nullable String callId
			, @NonNull ViewGroup selfVideoContainer
			, @NonNull ViewGroup remoteVideoContainer) {
		if (callState == CallState.Destroy
				&& connectionState == ConnectionState.Connected) {
			createMediaSession(selfVideoContainer, remoteVideoContainer);
		}
		startCall(callee, callId);
	}

	/**
	 * Create a media session and start a new call.
	 * Call state will be switched to New accordingly.
	 *
	 * @param callee the callee number.
	 * @param callId the global unique call identifier.
	 */
	public void makeCall(@NonNull String callee, @Nullable String callId) {
		if (callState == CallState.Destroy
				&& connectionState == ConnectionState.Connected) {
			createMediaSession(null, null);
		}
		startCall(callee, callId);
	}


	/**
	 * mute or unmute current media session
	 *
	 * @param mute true to mute
	 */
	public void setMuted(boolean mute) {
		synchronized (this) {
			if (mediaSession != null)
				mediaSession.setMuted(mute);
		}
	}

	public void unholdCall() {
		// Active returns only when the server's reply reports holdState "active".
		if (callState == CallState.Held) {
			final HoldMessage holdMessage = new HoldMessage(requestId
					, sessionId
					, callInfo
					, CallAction.UNHOLD.toString());
			Log.d(logTag, holdMessage.toJson());

			sendIfLoggedIn(holdMessage.toJson());
		} else {
			Log.w(logTag, "no call that can be unheld");
			sendError(DialError.NO_HELD_CALL);
		}
	}
}
