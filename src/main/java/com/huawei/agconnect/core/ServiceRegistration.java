/*
 * Describes one service binding: an interface class, the class used to create instances, and
 * whether one shared instance is kept. Instances come only from Builder. Builder validates both
 * classes and takes the singleton flag from the implementation's Singleton annotation unless
 * setSingleton overrides it.
 */
package com.huawei.agconnect.core;

import java.lang.reflect.Modifier;

import agconnect.service.api.annotation.Singleton;

public class ServiceRegistration {
    private Class<?> interfaceClass;
    private boolean singleton;
    private Class<?> implClass;

    private ServiceRegistration(Class<?> interfaceClass, Class<?> implClass) {
        this.interfaceClass = interfaceClass;
        this.implClass = implClass;
    }

    public static Builder builder(Class<?> interfaceClass) {
        // The single-argument form uses the interface class itself as the implementation class, so
        // that class must pass the same checks.
        return new Builder(interfaceClass, interfaceClass);
    }

    public static Builder builder(Class<?> interfaceClass, Class<?> clazz) {
        return new Builder(interfaceClass, clazz);
    }

    public Class<?> getInterfaceClass() {
        return interfaceClass;
    }

    public boolean isSingleton() {
        return singleton;
    }

    public Class<?> getImplClass() {
        return implClass;
    }

    public static class Builder {
        private boolean singleton;

        Class<?> interfaceClass;

        Class<?> implClass;

        private Builder(Class<?> interfaceClass, Class<?> clazz) {
            if (interfaceClass == null) {
                throw new IllegalArgumentException("the interface parameter cannot be NULL");
            }
            if (clazz == null) {
                throw new IllegalArgumentException("the clazz parameter cannot be NULL");
            }
            // Only a public, non-interface class gets past this check.
            if (clazz.isInterface() || !Modifier.isPublic(clazz.getModifiers())) {
                throw new IllegalArgumentException("the clazz parameter must be interface type and public");
            }
            this.interfaceClass = interfaceClass;
            this.implClass = clazz;
            // This is the default from the annotation; a later setSingleton call replaces it, and
            // the last value set before build is the one used.
            this.singleton = clazz.isAnnotationPresent(Singleton.class);
        }

        public ServiceRegistration build() {
            ServiceRegistration registration = new ServiceRegistration(interfaceClass, implClass);
            registration.singleton = singleton;
            return registration;
        }

        public Builder setSingleton(boolean singleton) {
            this.singleton = singleton;
            return this;
        }
    }
}
