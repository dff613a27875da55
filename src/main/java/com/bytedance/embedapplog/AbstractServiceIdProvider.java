/*
 * Base for ID providers that read an identifier from another app's bound service. Subclasses
 * supply the Intent to bind and a converter that turns the binder into a service interface and
 * reads the ID from it. isSupported gates on the service package being installed, and fetchId runs
 * one ServiceConnector round and wraps a non-empty result.
 */
package com.bytedance.embedapplog;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

abstract class AbstractServiceIdProvider<SERVICE> implements IdProvider {
    private final String serviceName;

    AbstractServiceIdProvider(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * Per-instance cached install check for serviceName; compute expects the Context as its first
     * argument.
     */
    private CachedCheck<Boolean> installedCache = new CachedCheck<Boolean>() {
        @Override
        protected Boolean compute(Object... args) {
            return ExecutorUtil.isPackageInstalled((Context) args[0], serviceName);
        }
    };

    private IdProvider.IdResult toIdInfo(String id){
        // A null or empty ID becomes a null result rather than an IdResult with an empty id, so
        // callers see a single "no ID" case.
        if(TextUtils.isEmpty(id)){
            return null;
        }
        IdProvider.IdResult info=new IdProvider.IdResult();
        info.id=id;
        return info;
    }

    @Override
    public boolean isSupported(Context context) {
        if (context == null) {
            return false;
        }
        return installedCache.get(context).booleanValue();
    }

    @Override
    public IdProvider.IdResult fetchId(Context context) {
        Intent intent=createIntent(context);
        ServiceConnector.BinderConverter<SERVICE,String> converter=createConverter();
        ServiceConnector<String, SERVICE> conn=new ServiceConnector<String, SERVICE>(context,intent,converter);
        String id= conn.execute();
        return toIdInfo(id);
    }

    protected abstract ServiceConnector.BinderConverter<SERVICE, String> createConverter();

    protected abstract Intent createIntent(Context context);
}
