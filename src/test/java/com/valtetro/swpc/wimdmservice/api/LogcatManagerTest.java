/*
 * Checks that getLogInfo keeps only the lines with the given tag whose level is at or above the
 * given level.
 */
package com.valtetro.swpc.wimdmservice.api;

import static org.junit.Assert.assertEquals;

import com.valtetro.swpc.wimdmservice.WiMDMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LogcatManagerTest {

    @Test
    public void getLogInfoGivesTheLinesOfThatTagAtOrAboveThatLevel() {
        WiMDMService service = ServiceHost.service();
        service.logLines.clear();
        // In the service's level order V, D, I, W, E, A, W ranks 3, so I/Sync (2) is dropped, both
        // the W and E Sync lines stay, and E/Camera fails on its tag.
        service.logLines.addAll(Arrays.asList("I/Sync: started", "W/Sync: slow network",
                "E/Camera: busy", "E/Sync: upload failed"));

        assertEquals(Arrays.asList("W/Sync: slow network", "E/Sync: upload failed"),
                LogcatManager.getInstance(RuntimeEnvironment.getApplication()).getLogInfo("W", "Sync"));
    }
}
