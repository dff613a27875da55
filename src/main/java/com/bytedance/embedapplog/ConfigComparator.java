/*
 * Groups static helpers for process identity, query strings and JSON. getProcessName looks up the
 * current process name in the running-process list, falls back to the /proc cmdline file, and
 * caches a non-empty result; isPushProcess reads through that cache. The other helpers are
 * stateless: URL-encoding query parameters, comparing JSON objects by their text, and merging one
 * object's keys into another.
 */
package com.bytedance.embedapplog;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigComparator {
    /**
     * Cached only once non-empty; while it stays null or empty, each getProcessName call repeats
     * both lookups.
     */
    private static String processName;
    private static String PUSH_SUFFIX=":push";

    private static String readCmdline() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream("/proc/" + android.os.Process.myPid() + "/cmdline"), "iso-8859-1"));
            int c;
            StringBuilder processName = new StringBuilder();
            // Each byte is read as one ISO-8859-1 char. The loop stops at the first NUL (read
            // returns 0) or at end of file, and any failure returns null.
            while ((c = reader.read()) > 0) {
                processName.append((char)c);
            }
            return processName.toString();
        } catch (Throwable t) {
            // ignore
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return null;
    }

    public static String getProcessName(Context context) {
        if (!TextUtils.isEmpty(processName)) return processName;
        try {
            int pid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            // getRunningAppProcesses can return null. The NullPointerException that follows is
            // caught below, which leads to the cmdline fallback.
            for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
                if (processInfo.pid == pid) {
                    processName = processInfo.processName;
                    break;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }


        if (TextUtils.isEmpty(processName)) {
            processName = readCmdline();
        }
        if(TeaLog.logEnabled) {
            TeaLog.debug("getProcessName, " + processName, null);
        }
        return processName;
    }

    private static String urlEncode(String value, String enc) {
        try {
            // A null enc means ISO-8859-1. An unsupported charset name turns the piece into an
            // empty string instead of failing.
            return URLEncoder.encode(value, enc == null ? "ISO-8859-1" : enc);
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Appends each parameter as key=value, adding "&" whenever the buffer is non-empty, in HashMap
     * iteration order; a null value encodes as empty. Example: appendUrl "" with {q: "a b"} gives
     * "q=a+b", and {q: null} gives "q=".
     */
    public static String buildQueryString(String appendUrl, HashMap<String, String> params, String enc) {
        StringBuilder buffer = new StringBuilder(appendUrl);
        for (Iterator<String> it = params.keySet().iterator(); it.hasNext();) {
            String name = it.next();
            String key = urlEncode(name, enc);
            String value = params.get(name);
            if (value != null) {
                value = urlEncode(value, enc);
            } else {
                value = "";
            }
            if (buffer.length() > 0) {
                buffer.append("&");
            }
            buffer.append(key).append("=").append(value);
        }
        return buffer.toString();
    }

    /**
     * Two nulls are equal and one null is not. Otherwise the objects are compared by their text
     * form, so key order matters as well as content.
     */
    public static boolean jsonEquals(JSONObject a, JSONObject b){
        if(a==null||b==null){
            return objectEquals(a,b);
        }
        return a.toString().equals(b.toString());
    }

    public static boolean objectEquals(Object a,Object b){
        return a==b || (a != null && a.equals(b));
    }

    /**
     * Copies every key of o2 into o1, with o2 winning on duplicates, and returns o1 itself,
     * mutated; o2 must be non-null. A JSONException leaves o1 holding only the keys copied so far.
     */
    public static JSONObject mergeJson(JSONObject o1,JSONObject o2){
        try {
            Iterator<String> it = o2.keys();
            while (it.hasNext()){
                String name=it.next();
                Object val=o2.opt(name);
                o1.put(name, val);
            }
        } catch (JSONException ex) {
            TeaLog.printError(ex);
        }
        return o1;
    }

    public static boolean isPushProcess(Context context){
        String name=getProcessName(context);
        // True for a name like "com.example.app:push"; false when no name can be found.
        return name!=null&&name.endsWith(PUSH_SUFFIX);
    }

}
