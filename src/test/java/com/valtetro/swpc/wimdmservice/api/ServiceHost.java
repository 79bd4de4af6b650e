/*
 * Creates the WiMDMService, makes bindService hand out its binder, and lets WiMDMServiceInit bind
 * to it, keeping the connection it used so tests can replay the connect and disconnect callbacks.
 * It also runs two getters at once on two threads and checks each result.
 */
package com.valtetro.swpc.wimdmservice.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;

import com.valtetro.swpc.wimdmservice.WiMDMService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The host's part in the tests: one stand-in service for all the tests of a JVM, since the
 * managers and their binding are singletons that outlive each test's Application.
 */
final class ServiceHost {

    private static WiMDMService sService;
    private static ServiceConnection sConnection;

    private ServiceHost() {
    }

    static WiMDMService service() {
        if (sService == null) {
            Application app = RuntimeEnvironment.getApplication();
            // setupService runs onCreate, which starts the service's handler thread and the
            // Messenger whose binder onBind returns.
            sService = Robolectric.setupService(WiMDMService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, WiMDMService.class), sService.onBind(null));
            // The binding happens inside getInstance, so the first bound connection is the one it
            // made.
            WiMDMServiceInit.getInstance(app);
            sConnection = shadowOf(app).getBoundServiceConnections().get(0);
            // Idles the main looper so the connection callback runs before any test sends a
            // request.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return sService;
    }

    /** The connection that WiMDMServiceInit bound with, for tests that play its callbacks. */
    static ServiceConnection connection() {
        service();
        return sConnection;
    }

    /** Calls two getters 100 times each, on two threads at once; each call must give its own. */
    static <T> void assertEachThreadGetsItsOwn(T first, Supplier<T> firstGetter, T second,
            Supplier<T> secondGetter) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            // invokeAll waits up to 60 seconds for both callables; one still running at that point
            // is cancelled, and its get throws.
            for (Future<String> calls : pool.invokeAll(List.of(calls(first, firstGetter),
                    calls(second, secondGetter)), 60, TimeUnit.SECONDS)) {
                // An empty string means all 100 calls matched; any other result names the first
                // call that did not match.
                assertEquals("", calls.get());
            }
        } finally {
            pool.shutdownNow();
        }
    }

    private static <T> Callable<String> calls(T expected, Supplier<T> getter) {
        return () -> {
            for (int i = 0; i < 100; i++) {
                T got = getter.get();
                if (!expected.equals(got)) {
                    return "call " + i + " gave " + got + " for " + expected;
                }
            }
            return "";
        };
    }
}
