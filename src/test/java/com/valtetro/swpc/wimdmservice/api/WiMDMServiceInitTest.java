package com.valtetro.swpc.wimdmservice.api;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WiMDMServiceInitTest {

    @Test
    public void getInstanceBindsTheServicePackage() {
        ServiceHost.service();
        WiMDMServiceInit init = WiMDMServiceInit.getInstance(RuntimeEnvironment.getApplication());

        assertTrue(init.isBind());
        assertNotNull(init.getMessenger());
    }
}
