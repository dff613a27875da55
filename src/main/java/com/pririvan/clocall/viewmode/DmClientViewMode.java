package com.pririvan.clocall.viewmode;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pririvan.clocall.config.AppConfig;
import com.pririvan.clocall.database.CallLogDao;
import com.pririvan.clocall.database.ContactDao;
import com.pririvan.clocall.service.ComeInCallService;
import com.pririvan.clocall.util.CallKeys;
import com.pririvan.clocall.util.Logger;
import com.pririvan.clocall.util.RingingUtils;
import com.pririvan.clocall.vo.PushTokenVO;
import com.pririvan.clocall.vo.UserInfoVO;

import app.lorveno.call.CallClient;
import app.lorveno.call.DialError;
import app.lorveno.call.DmEventHandler;

/**
 * The app's one calling view model. It registers with the call server through CallClient and
 * takes CallClient's events on the main thread through its DmEventHandler: the registration state
 * for the login screens, the caller, ringtone and notification service (ComeInCallService) of an
 * incoming call, ringback, and at the end of each call a row in the call log and the call-log
 * broadcast.
 */
public class DmClientViewMode extends AndroidViewModel {
    /** Sent after each new call-log row; the call-log screens reload on it. */
    public static final String ACTION_CALL_LOG = "com.pririvan.totalk.call_log";
    /** Call-log types as the call-log screens read them; any other type shows as outgoing. */
    private static final int TYPE_INCOMING = 1;
    private static final int TYPE_OUTGOING = 2;
    private static final int TYPE_MISSED = 4;
    private static final int TYPE_REJECTED = 5;
    /** callState while an incoming call rings; ActivityTracker opens the call screen for it. */
    private static final int STATE_RINGING = 1;
    private static final int STATE_IDLE = 0;

    private final MutableLiveData<CallClient.ConnectionState> mRegisterState = new MutableLiveData<>();
    private final MutableLiveData<String> mCaller = new MutableLiveData<>();
    private final MutableLiveData<CallClient.CallState> mCallState = new MutableLiveData<>();
    private final MutableLiveData<PushTokenVO> mPushToken = new MutableLiveData<>();
    private CallClient callClient;
    private Integer callState;
    private Service inCallServer;
    private boolean sIsMissCall;
    private boolean needInsertCallNotifyMsg;
    // The call in progress: the number dialled last, the other party, the direction and the time
    // it became active (0 until it is answered).
    private String dialNumber;
    private String callNumber;
    private boolean outCall;
    private long activeMillis;

    private final DmEventHandler handler = new DmEventHandler(Looper.getMainLooper()) {
        @Override
        public void onConnectionChange(CallClient.ConnectionState connectionState) {
            super.onConnectionChange(connectionState);
            mRegisterState.setValue(connectionState);
        }

        @Override
        public void onIncomingCall(String message) {
            super.onIncomingCall(message);
            incomingCall(message);
        }

        @Override
        public void onIncomingVideoCall(String message) {
            super.onIncomingVideoCall(message);
            incomingCall(message);
        }

        @Override
        public void onCallStateChange(CallClient.CallState state) {
            super.onCallStateChange(state);
            callStateChanged(state);
        }

        @Override
        public void onError(DialError dmError) {
            super.onError(dmError);
            // An invite the server refused leaves the call in Requesting; it is ended here.
            if (dmError == DialError.ERROR_FROM_SERVER && callClient != null
                    && callClient.getCallState() == CallClient.CallState.Requesting) {
                callClient.hangUp();
            }
        }
    };

    public DmClientViewMode(@NonNull Application application) {
        super(application);
    }

    /**
     * Logs in to the call server at ip ("host:port", with or without a ws:// or wss:// scheme) as
     * user. The result arrives in mRegisterState.
     */
    public void register(String ip, String user, String pwd) {
        Logger.debug("DmClientViewMode, register " + user + "@" + ip);
        callClient = CallClient.getInstance(getApplication(), handler, ip);
        Uri uri = Uri.parse(ip.contains("://") ? ip : "wss://" + ip);
        callClient.login(user, String.valueOf(uri.getHost()), String.valueOf(uri.getPort()), user, pwd);
    }

    /**
     * Logs in again with the stored user, if any and once it has a call server account (a company
     * user gets one from the company server); the DM address is preferred to the SIP one.
     */
    public void registerWithLogin() {
        AppConfig config = AppConfig.getInstance();
        if (config.hasUserInfo()) {
            UserInfoVO user = config.getUserInfo();
            String address = TextUtils.isEmpty(user.getDmAddress()) ? user.getSipAddress() : user.getDmAddress();
            if (!TextUtils.isEmpty(address)) {
                register(address, user.getVosUserName(), user.getVosUserPws());
            }
        }
    }

    public void logout() {
        if (callClient != null) {
            callClient.logout();
        }
    }

    /** Forgets the session after a logout: pending events, the caller and the states. */
    public void onClear() {
        handler.removeCallbacksAndMessages(null);
        callClient = null;
        callState = null;
        callNumber = null;
        sIsMissCall = false;
        needInsertCallNotifyMsg = false;
        mCaller.setValue(null);
        mRegisterState.setValue(null);
    }

    /** Calls number; the call's states (none from the last call) and its call-log row follow from CallClient's events. */
    public void makeCall(String number) {
        if (callClient == null) {
            return;
        }
        dialNumber = number;
        mCallState.setValue(null);
        callClient.makeCall(number, null);
    }

    /** Hangs up the call in progress, or declines the one ringing. */
    public void endCall() {
        if (callClient != null) {
            callClient.hangUp();
        }
    }

    /** Answers the call ringing (the call screen's controls, from here to setMuted). */
    public void answerCall() {
        if (callClient != null) {
            callClient.answerCall(null, null);
        }
    }

    /** Sends one key tone in the call in progress. */
    public void sendDtmf(String digit) {
        if (callClient != null) {
            callClient.sendDtmf(digit);
        }
    }

    /** Holds the call in progress, or takes it off hold; Held follows from the server's answer. */
    public void setHold(boolean hold) {
        if (callClient == null) {
            return;
        }
        if (hold) {
            callClient.holdCall();
        } else {
            callClient.unholdCall();
        }
    }

    public void setMuted(boolean muted) {
        if (callClient != null) {
            callClient.setMuted(muted);
        }
    }

    public MutableLiveData<String> getMCaller() {
        return mCaller;
    }

    /** Each state of the call in progress, for the call screen. */
    public LiveData<CallClient.CallState> getMCallState() {
        return mCallState;
    }

    public LiveData<CallClient.ConnectionState> getMRegisterState() {
        return mRegisterState;
    }

    public LiveData<PushTokenVO> getMPushToken() {
        return mPushToken;
    }

    public void setPushTokenVo(PushTokenVO pushTokenVo) {
        // Push SDKs report on their own threads.
        mPushToken.postValue(pushTokenVo);
    }

    public Integer getCallState() {
        return callState;
    }

    /** The incoming-call service hands itself in, so that it is stopped when the ringing ends. */
    public void setInCallServer(Service inCallServer) {
        this.inCallServer = inCallServer;
    }

    /** True until the incoming call is answered or declined; a call that ends so is missed. */
    public void setSIsMissCall(boolean sIsMissCall) {
        this.sIsMissCall = sIsMissCall;
    }

    public void setNeedInsertCallNotifyMsg(boolean needInsertCallNotifyMsg) {
        this.needInsertCallNotifyMsg = needInsertCallNotifyMsg;
    }

    private void incomingCall(String number) {
        callNumber = number;
        outCall = false;
        activeMillis = 0;
        sIsMissCall = true;
        callState = STATE_RINGING;
        mCaller.setValue(number);
        RingingUtils.getInstance().startRinging();
        // The incoming-call notification, named as the call log will name the caller.
        ContactDao contactDao = ContactDao.getInstance(getApplication());
        String companyName = contactDao.getCompanyDisplayName(number);
        Intent intent = new Intent(getApplication(), ComeInCallService.class)
                .putExtra(CallKeys.KEY_CALL_NUMBER, number)
                .putExtra(CallKeys.KEY_CALL_NAME, companyName != null ? companyName : contactDao.getLocalName(number))
                .putExtra(CallKeys.KEY_IS_SHOW_NUMBER, "Y".equals(contactDao.isShowCompanyNumber(number)))
                .putExtra(CallKeys.KEY_IS_COMPANY_USER, companyName != null);
        ContextCompat.startForegroundService(getApplication(), intent);
    }

    private void callStateChanged(CallClient.CallState state) {
        mCallState.setValue(state);
        switch (state) {
            case New:
                callNumber = dialNumber;
                outCall = true;
                activeMillis = 0;
                break;
            case Ringback:
                RingingUtils.getInstance().startRingBack();
                break;
            case Answering:
            case Active:
                if (activeMillis == 0) {
                    activeMillis = System.currentTimeMillis();
                }
                stopRinging();
                break;
            case Destroy:
                stopRinging();
                if (callNumber != null) {
                    insertCallLog();
                }
                callNumber = null;
                mCaller.setValue(null);
                break;
            default:
                break;
        }
    }

    /** Ends the ringing and ringback and the incoming-call service. */
    private void stopRinging() {
        callState = STATE_IDLE;
        RingingUtils.getInstance().stopRinging();
        if (inCallServer != null) {
            inCallServer.stopSelf();
            inCallServer = null;
        }
    }

    private void insertCallLog() {
        int type = outCall ? TYPE_OUTGOING : activeMillis > 0 ? TYPE_INCOMING : sIsMissCall ? TYPE_MISSED : TYPE_REJECTED;
        long duration = activeMillis > 0 ? (System.currentTimeMillis() - activeMillis) / 1000 : 0;
        ContactDao contactDao = ContactDao.getInstance(getApplication());
        String companyName = contactDao.getCompanyDisplayName(callNumber);
        String name = companyName != null ? companyName : contactDao.getLocalName(callNumber);
        CallLogDao.getInstance(getApplication()).insertCallLog(name, callNumber, type, duration, companyName != null ? "Y" : "N");
        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(new Intent(ACTION_CALL_LOG));
    }
}
