/*
 * Acts as the service host for an Android context. At construction it loads registrations through
 * ComponentLoader into a ServiceRepository. Each getService call asks that repository and passes
 * this host, so new services can receive both the context and the host.
 */
package com.huawei.agconnect.core.service;

import android.content.Context;

import agconnect.service.api.ServiceHost;

public class ServiceContext extends ServiceHost {
    private final Context context;

    private final ServiceRepository repository;

    public ServiceContext(Context context) {
        this.context = context;
        ComponentLoader loader = new ComponentLoader(context);
        repository = new ServiceRepository(loader.loadRegistrations());
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public <T> T getService(Class<? super T> serviceClazz) {
        return repository.getService(this, serviceClazz);
    }
}
