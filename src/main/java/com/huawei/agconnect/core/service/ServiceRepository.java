/*
 * Resolves services by interface class from a fixed set of registrations. getService looks up the
 * registration and returns a cached instance for singletons. Otherwise it builds one reflectively,
 * and caches it only when the registration is a singleton and creation succeeded.
 */
package com.huawei.agconnect.core.service;

import android.content.Context;
import android.util.Log;

import com.huawei.agconnect.core.ServiceRegistration;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import agconnect.service.api.ServiceHost;

public final class ServiceRepository {
    private static final String TAG = "ServiceRepository";

    private Map<Class<?>, ServiceRegistration> registrations = new HashMap<>();

    private Map<Class<?>, Object> instances = new HashMap<>();

    /**
     * A null list leaves the repository empty; when two registrations share an interface class,
     * the later one replaces the earlier.
     */
    ServiceRepository(List<ServiceRegistration> registrations) {
        if (registrations == null) {
            return;
        }
        for (ServiceRegistration registration : registrations) {
            this.registrations.put(registration.getInterfaceClass(), registration);
        }
    }

    /**
     * Tries constructors in a fixed order: (Context, ServiceHost), then (Context), then the
     * no-argument one; any reflective failure is logged and yields null.
     */
    private Object instantiate(ServiceHost context, ServiceRegistration registration) {
        Class<?> clazz = registration.getImplClass();
        if (clazz == null) {
            return null;
        }
        try {
            Constructor<?> constructor =
                    findConstructor(clazz, Context.class, ServiceHost.class);
            if (constructor != null) {
                return constructor.newInstance(context.getContext(), context);
            }
            constructor = findConstructor(clazz, Context.class);
            if (constructor != null) {
                return constructor.newInstance(context.getContext());
            }
            return clazz.newInstance();
        } catch (InstantiationException e) {
            Log.e(TAG, "Instantiate service exception " + e.getLocalizedMessage());
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Instantiate service exception " + e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            Log.e(TAG, "Instantiate service exception " + e.getLocalizedMessage());
        }
        return null;
    }

    // Finds a declared constructor whose parameter types match the given ones exactly.
    private static Constructor findConstructor(Class clazz, Class... paramsTypes) {
        for (Constructor<?> constructor : clazz.getDeclaredConstructors()) {
            Class[] paramsTypeArray = constructor.getParameterTypes();
            if (paramsTypeArray.length != paramsTypes.length) {
                continue;
            }
            // Only reached when the lengths match; every parameter must be the identical class, so
            // a constructor taking a subtype or supertype of Context does not match.
            boolean same = false;
            for (int i = 0; i < paramsTypes.length; i++) {
                same = paramsTypeArray[i] == paramsTypes[i];
                if (!same) {
                    break;
                }
            }
            if (same) {
                return constructor;
            }
        }
        return null;
    }

    public <T> T getService(ServiceHost context, Class<?> interfaceClass) {
        ServiceRegistration registration = registrations.get(interfaceClass);
        if (registration == null) {
            return null;
        }

        // Example: for a singleton registration, the first call creates the object and stores it
        // under its interface class, and a second call returns that same object.
        if (registration.isSingleton()) {
            Object instance = instances.get(interfaceClass);
            if (instance != null) {
                return (T) instance;
            }
        }

        Object object = instantiate(context, registration);
        // A null result is not cached, so a failed creation is retried on the next request;
        // non-singletons get a new object on every call.
        if (object != null && registration.isSingleton()) {
            instances.put(interfaceClass, object);
        }
        return (T) object;
    }
}
