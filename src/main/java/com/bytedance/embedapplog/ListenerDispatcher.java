/*
 * Fans each EventListener callback out to every registered listener, holding them only through
 * weak references so registration does not keep a listener alive. All four notify methods follow
 * one pattern under the object's lock: walk the list, drop entries whose listener is gone, and
 * forward the same arguments to the rest in registration order.
 */
package com.bytedance.embedapplog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class ListenerDispatcher implements EventListener {
    /**
     * Guarded by this object's lock. Entries whose listener has been collected are pruned lazily
     * during dispatch.
     */
    private final ArrayList<WeakReference<EventListener>> listeners =new ArrayList<>(4);

    /**
     * No duplicate check: adding the same listener twice delivers each event to it twice. The
     * caller must keep its own strong reference, or the listener may vanish before the next
     * dispatch.
     */
    public synchronized void addListener(EventListener listener) {
        listeners.add(new WeakReference<>(listener));
    }
    @Override
    public synchronized void notifyDeviceInfo(boolean newUser, JSONObject devInfo){
        Iterator<WeakReference<EventListener>> it=listeners.iterator();
        while (it.hasNext()){
            EventListener l=it.next().get();
            if(l==null){
                it.remove();
            }else {
                l.notifyDeviceInfo(newUser, devInfo);
            }
        }
    }
    @Override
    public synchronized void notifyUserInfo(boolean newUser, String userUniqueID, String installID, String ssID, String deviceID, String udid, String openID) {
        Iterator<WeakReference<EventListener>> it=listeners.iterator();
        while (it.hasNext()){
            EventListener l=it.next().get();
            if(l==null){
                it.remove();
            }else {
                l.notifyUserInfo(newUser, userUniqueID, installID, ssID, deviceID, udid, openID);
            }
        }
    }
    @Override
    public synchronized void notifyLaunch(boolean firstLaunch, JSONObject userInfo) {
        Iterator<WeakReference<EventListener>> it=listeners.iterator();
        while (it.hasNext()){
            EventListener l=it.next().get();
            if(l==null){
                it.remove();
            }else {
                l.notifyLaunch(firstLaunch, userInfo);
            }
        }
    }
    @Override
    public synchronized void notifyEvent(String sessionId, String uniqueId, String eventName) {
        Iterator<WeakReference<EventListener>> it=listeners.iterator();
        while (it.hasNext()){
            EventListener l=it.next().get();
            if(l==null){
                it.remove();
            }else {
                l.notifyEvent(sessionId, uniqueId, eventName);
            }
        }
    }
}
