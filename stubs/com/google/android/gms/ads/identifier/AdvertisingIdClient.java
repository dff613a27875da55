/*
 * Stand-in for Google Play services' advertising-id client, which is not served: like a device
 * without Play services, it has no id to give.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public final class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services not available");
    }

    public static final class Info {
        public String getId() {
            return null;
        }
    }
}
