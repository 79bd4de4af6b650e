/*
 * Checks the storage paths and support switches that EnvPathManager reads from the service, and
 * that two getters running at once each get the answer to their own request. The service builds
 * each path as storageRoot.getPath() followed by a fixed suffix for that request.
 */
package com.valtetro.swpc.wimdmservice.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtetro.swpc.wimdmservice.WiMDMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EnvPathManagerTest {

    @Test
    public void pathsLieUnderTheStorageRootAndSwitchesComeBack() {
        WiMDMService service = ServiceHost.service();
        service.storageRoot = new File("/data/wimdm");
        service.otaSupported = true;
        // OTA and Hami get opposite values, so a getter that answered the other's request would
        // fail.
        service.hamiSupported = false;
        EnvPathManager manager = EnvPathManager.getInstance(RuntimeEnvironment.getApplication());

        assertEquals("/data/wimdm/t-space/app", manager.getAppPath());
        assertEquals("/data/wimdm/t-space/materials", manager.getBasicmaterialsPath());
        assertEquals("/data/wimdm/s-space/materials", manager.getGeneralMaterialsPath());
        assertEquals("/data/wimdm/s-space/homework", manager.getHomeworkPath());
        assertEquals("/data/wimdm/t-space/exam", manager.getExampath());
        assertEquals("/data/wimdm/t-space/image", manager.getOTAImagePath());
        assertEquals("/data/wimdm/t-space/config", manager.getConfigPath());
        assertEquals("/data/wimdm/t-space/signatures", manager.getSignaturePath());
        assertTrue(manager.supportOTA());
        assertFalse(manager.supportHami());
    }

    @Test
    public void gettersCalledFromTwoThreadsAtOnceEachGetTheirOwnPath() throws Exception {
        // Set again here because test order is not fixed and each test must stand on its own.
        ServiceHost.service().storageRoot = new File("/data/wimdm");
        EnvPathManager manager = EnvPathManager.getInstance(RuntimeEnvironment.getApplication());

        // Both getters share one manager, and the service sends every reply to all registered
        // clients, so a call must not take the path meant for the other.
        ServiceHost.assertEachThreadGetsItsOwn("/data/wimdm/t-space/app", manager::getAppPath,
                "/data/wimdm/t-space/config", manager::getConfigPath);
    }
}
