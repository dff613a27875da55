/*
 * Checks a service context that finds component registrars through application metadata and builds
 * the services they register when they are looked up. Before each test, a metadata bundle is
 * written whose keys are class names, with the registrar marked by ComponentRegistrar's name as
 * the value, and the registrar's static counter is reset. The lookups then check three things: a
 * registered interface yields its class, only @Singleton classes are reused, and an unregistered
 * type or a class whose constructor throws gives null.
 */
package com.huawei.agconnect.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;

import com.huawei.agconnect.core.ComponentRegistrar;
import com.huawei.agconnect.core.ServiceRegistration;

import java.util.Arrays;
import java.util.List;

import agconnect.service.api.ServiceHost;
import agconnect.service.api.annotation.Singleton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceContextTest {

    public interface Greeter {
        String greet();
    }

    public interface Counter {
    }

    @Singleton
    public static class HostGreeter implements Greeter {
        private final ServiceHost host;

        /**
         * Receives the context and the service host from the service context but keeps only the
         * host, and greet reads the package name through it. The first test's expected text
         * therefore proves that the host carries the application context.
         */
        public HostGreeter(Context context, ServiceHost host) {
            this.host = host;
        }

        @Override
        public String greet() {
            return "hello from " + host.getContext().getPackageName();
        }
    }

    public static class PlainCounter implements Counter {
    }

    /**
     * Its constructor always throws, so the lookup registered with it has to come back as null
     * instead of failing the test.
     */
    public static class BrokenCounter implements Counter {
        public BrokenCounter(Context context) {
            throw new IllegalStateException("cannot build");
        }
    }

    public static class Registrar implements ComponentRegistrar {
        static int registered;

        @Override
        public void register(Context context) {
            registered++;
        }

        @Override
        public List<ServiceRegistration> getRegistrations(Context context) {
            return Arrays.asList(
                    ServiceRegistration.builder(Greeter.class, HostGreeter.class).build(),
                    ServiceRegistration.builder(Counter.class, PlainCounter.class).build(),
                    ServiceRegistration.builder(Runnable.class, BrokenCounter.class).build());
        }
    }

    private Context context;

    @Before
    public void declareRegistrar() {
        context = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // Only this entry carries the registrar value. Of the next two, one has another value and
        // one names a class not defined here, and neither may stop the lookups that follow.
        metaData.putString(Registrar.class.getName(), ComponentRegistrar.class.getName());
        metaData.putString("not.a.Registrar", "something else");
        metaData.putString("com.example.Missing", ComponentRegistrar.class.getName());
        // Writes into the package info that Robolectric's package manager serves, so a metadata
        // read for this package returns the bundle.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = metaData;
        Registrar.registered = 0;
    }

    @Test
    public void looksUpAServiceFromAManifestRegistrar() {
        ServiceContext services = new ServiceContext(context);

        Greeter greeter = services.getService(Greeter.class);
        assertEquals("hello from " + context.getPackageName(), greeter.greet());
        // One lookup from a fresh service context ran the registrar's register exactly once.
        assertEquals(1, Registrar.registered);
    }

    @Test
    public void cachesSingletonsOnlyAndReturnsNullForWhatCannotBeBuilt() {
        ServiceContext services = new ServiceContext(context);

        assertSame(services.<Greeter>getService(Greeter.class), services.getService(Greeter.class));
        // PlainCounter has no @Singleton, so two lookups give two distinct instances.
        assertNotSame(services.<Counter>getService(Counter.class), services.getService(Counter.class));
        assertNull(services.getService(String.class));
        assertNull(services.getService(Runnable.class));
        // An explicit setSingleton(false) overrides the class's @Singleton annotation.
        assertFalse(ServiceRegistration.builder(Greeter.class, HostGreeter.class)
                .setSingleton(false).build().isSingleton());
        try {
            // A builder given only the interface, with no implementing class, has to throw
            // IllegalArgumentException.
            ServiceRegistration.builder(Greeter.class);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
