/*
 * Reports whether the active network is Wi-Fi, as the context's ConnectivityManager sees it.
 */
package evdador.sdk.tnc.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True only while the active network is a connected Wi-Fi network.
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network leaves info null, which counts as not Wi-Fi.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
