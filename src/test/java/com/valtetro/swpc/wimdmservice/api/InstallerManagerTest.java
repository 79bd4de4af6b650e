/*
 * Checks that InstallerManager turns the service's install list into an ordered package-to-URI map
 * and answers enableApplication from the policy as it stands at each call.
 */
package com.valtetro.swpc.wimdmservice.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valtetro.swpc.wimdmservice.WiMDMService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InstallerManagerTest {

    private WiMDMService mService;
    private InstallerManager mInstaller;

    @Before
    public void setUp() {
        mService = ServiceHost.service();
        // The service is shared across tests, and a wipe or the example may have changed its
        // policy, so each test starts from these two entries.
        mService.installPolicy.clear();
        mService.installPolicy.put("com.b.notes", "content://store/notes.apk");
        mService.installPolicy.put("com.a.reader", "file:///sdcard/reader.apk");
        mInstaller = InstallerManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void getInstallByPolicyMapsPackagesToUrisInPolicyOrder() {
        Map<String, String> policy = mInstaller.getInstallByPolicy();

        assertEquals(Arrays.asList("com.b.notes", "com.a.reader"), new ArrayList<>(policy.keySet()));
        assertEquals("content://store/notes.apk", policy.get("com.b.notes"));
        assertEquals("file:///sdcard/reader.apk", policy.get("com.a.reader"));
    }

    @Test
    public void enableApplicationIsTrueOnlyForAPackageInTheCurrentPolicy() {
        assertTrue(mInstaller.enableApplication("com.a.reader"));
        assertFalse(mInstaller.enableApplication("com.c.game"));

        mService.installPolicy.clear();
        assertFalse(mInstaller.enableApplication("com.a.reader"));
    }
}
