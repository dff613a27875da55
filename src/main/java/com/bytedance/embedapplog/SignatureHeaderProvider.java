/*
 * Adds a sig_hash header field holding the MD5 hex of the app's first signing certificate, read
 * through PackageManager.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import org.json.JSONException;
import org.json.JSONObject;

class SignatureHeaderProvider extends BaseHeaderProvider {
    private final Context context;

    SignatureHeaderProvider(Context context) {
        super(true, false);
        this.context = context;
    }

    @Override
    protected boolean load(JSONObject json) throws JSONException {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        } catch (Throwable t) {
            TeaLog.printError(t);
        }
        String hash = null;
        // Only the first signature is hashed, and a missing or empty array leaves hash null.
        if (pi != null && pi.signatures != null && pi.signatures.length > 0) {
            Signature firstSig = pi.signatures[0];
            if (firstSig != null) {
                hash = DigestUtil.md5Hex(firstSig.toByteArray());
            }
        }
        if (hash != null) {
            json.put("sig_hash", hash);
        }
        return true;
    }
}
