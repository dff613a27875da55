package agconnect.service.api;

import android.content.Context;

/**
 * Hands out services by interface; services built with a (Context, ServiceHost) constructor
 * receive the host that made them.
 */
public abstract class ServiceHost {

    public abstract Context getContext();

    public abstract <T> T getService(Class<? super T> serviceClazz);
}
