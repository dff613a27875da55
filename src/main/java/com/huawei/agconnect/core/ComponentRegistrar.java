/*
 * Contract for a component that registers itself with a context and reports its service
 * registrations.
 */
package com.huawei.agconnect.core;

import android.content.Context;

import java.util.List;

public interface ComponentRegistrar {

    void register(Context context);

    List<ServiceRegistration> getRegistrations(Context context);
}
