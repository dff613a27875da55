/*
 * Reports whether the named package declares a service with the given class name that is exported,
 * enabled and needs no permission. Any failure, such as an unknown package or a null services
 * array, is printed and yields false.
 */
package downloader.ipc;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class ServiceUtils {

    public static boolean isServiceExported(Context context, String packageName, String className) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(packageName, 4);
            ServiceInfo[] services = pi.services;
            for (ServiceInfo service : services) {
                // service.name holds the fully qualified class name, so className must be given in
                // that form.
                if (service.exported
                        && service.enabled
                        && service.permission==null
                    && service.name.equals(className)) {
                    return true;
                }

            }
        }catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }
}
