/*
 * Builds the list of service registrations from the application's manifest meta-data.
 * loadRegistrations reads the meta-data bundle through PackageManager and keeps the keys whose
 * value equals the ComponentRegistrar class name. Each kept key is taken as a class name and
 * created through its no-argument constructor. The registrar is registered against the context,
 * and whatever its getRegistrations returns is appended to the result.
 */
package com.huawei.agconnect.core.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.huawei.agconnect.core.ComponentRegistrar;
import com.huawei.agconnect.core.ServiceRegistration;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the component registrars the application names in its manifest: each
 * {@code <meta-data android:name="<registrar class>" android:value="com.huawei.agconnect.core.ComponentRegistrar"/>}
 * of the application element names one registrar.
 */
final class ComponentLoader {
    private static final String TAG = "ComponentLoader";

    private final Context context;

    ComponentLoader(Context context) {
        this.context = context;
    }

    /**
     * Registers each registrar found and collects its registrations; a registrar that can't be
     * loaded is logged and skipped.
     */
    List<ServiceRegistration> loadRegistrations() {
        List<ServiceRegistration> registrations = new ArrayList<>();
        // Stays null when the package lookup fails or the application declares no meta-data, and
        // both cases return an empty list.
        Bundle metaData = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "application info not found " + e.getLocalizedMessage());
        }
        if (metaData == null) {
            return registrations;
        }
        for (String key : metaData.keySet()) {
            // String.valueOf turns a null or non-string value into text, so other meta-data
            // entries are skipped without a cast error.
            if (!ComponentRegistrar.class.getName().equals(String.valueOf(metaData.get(key)))) {
                continue;
            }
            try {
                // Class.newInstance needs an accessible no-argument constructor; a class that is
                // not a ComponentRegistrar fails the cast and is skipped like a missing class.
                ComponentRegistrar registrar = (ComponentRegistrar) Class.forName(key).newInstance();
                registrar.register(context);
                List<ServiceRegistration> list = registrar.getRegistrations(context);
                // A null list adds nothing, and the entries of earlier registrars keep their
                // place.
                if (list != null) {
                    registrations.addAll(list);
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                    | ClassCastException e) {
                Log.e(TAG, "load registrar " + key + " failed " + e.getLocalizedMessage());
            }
        }
        return registrations;
    }
}
