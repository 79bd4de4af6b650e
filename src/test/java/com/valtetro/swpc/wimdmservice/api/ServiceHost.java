package com.valtetro.swpc.wimdmservice.api;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.valtetro.swpc.wimdmservice.WiMDMService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in the tests: one stand-in service for all the tests of a JVM, since the
 * managers and their binding are singletons that outlive each test's Application.
 */
final class ServiceHost {

    private static WiMDMService sService;

    private ServiceHost() {
    }

    static WiMDMService service() {
        if (sService == null) {
            Application app = RuntimeEnvironment.getApplication();
            sService = Robolectric.setupService(WiMDMService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, WiMDMService.class), sService.onBind(null));
            WiMDMServiceInit.getInstance(app);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return sService;
    }
}
