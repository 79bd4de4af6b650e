/*
 * Checks that controlTemperature passes its flag through to the service's temperatureControl
 * field.
 */
package com.valtetro.swpc.wimdmservice.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtetro.swpc.wimdmservice.WiMDMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceMonitorManagerTest {

    @Test
    public void controlTemperatureSwitchesTheServiceControlOnAndOff() {
        WiMDMService service = ServiceHost.service();
        DeviceMonitorManager monitor =
                DeviceMonitorManager.getInstance(RuntimeEnvironment.getApplication());

        // Switching on and then off shows that the flag is carried over each time rather than set
        // once; the service stores the EnableControl value it receives.
        monitor.controlTemperature(true);
        assertTrue(service.temperatureControl);
        monitor.controlTemperature(false);
        assertFalse(service.temperatureControl);
    }
}
