/*
 * Checks two DeviceAdminManager requests by the state they leave in the shared service: a screen
 * lock that records its password, and a data wipe that empties the install policy.
 */
package com.valtetro.swpc.wimdmservice.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valtetro.swpc.wimdmservice.WiMDMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminManagerTest {

    @Test
    public void lockScreenHandsThePasswordToTheService() {
        WiMDMService service = ServiceHost.service();

        DeviceAdminManager.getInstance(RuntimeEnvironment.getApplication()).lockScreen("4321");

        assertTrue(service.screenLocked);
        assertEquals("4321", service.lockPassword);
    }

    @Test
    public void afterWipeDataTheInstallPolicyComesBackEmpty() {
        WiMDMService service = ServiceHost.service();
        // Without an entry, the empty result after the wipe would prove nothing; the wipe also
        // clears the service's SSID and log lists, which later tests refill.
        service.installPolicy.put("com.a.reader", "content://store/reader.apk");
        Application app = RuntimeEnvironment.getApplication();

        DeviceAdminManager.getInstance(app).wipeData();

        assertTrue(InstallerManager.getInstance(app).getInstallByPolicy().isEmpty());
    }
}
