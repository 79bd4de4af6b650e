/*
 * Checks OTAUpdateManager's update switches and required battery level, the battery check before
 * an image update, and an application update from a file URI.
 */
package com.valtetro.swpc.wimdmservice.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valtetro.swpc.wimdmservice.WiMDMService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class OTAUpdateManagerTest {

    private WiMDMService mService;
    private OTAUpdateManager mOta;

    @Before
    public void setUp() {
        mService = ServiceHost.service();
        mService.imageUpdateEnabled = true;
        mService.appUpdateEnabled = false;
        // setUp restores these values before every test because one test turns appUpdateEnabled
        // on.
        mService.imageUpdateBatteryLevel = 40;
        // A manager of this test's own: its battery receiver is registered on this Application.
        mOta = new OTAUpdateManager(RuntimeEnvironment.getApplication());
    }

    @Test
    public void updateSwitchesAndRequiredLevelComeBack() {
        assertTrue(mOta.supportImgUpdate());
        assertFalse(mOta.supportAppUpdate());
        assertEquals(40, mOta.getImgUpdateBatLevel());
    }

    @Test
    public void updateImageIsSentOnlyAboveTheRequiredBatteryLevel() {
        Application app = RuntimeEnvironment.getApplication();
        // A sticky ACTION_BATTERY_CHANGED carries the level, and idling the main looper delivers
        // it to the manager's receiver before updateImage is called.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40));
        shadowOf(Looper.getMainLooper()).idle();
        // Level 40 equals the required 40 and is refused while 41 passes, so the level must be
        // strictly above the requirement.
        assertFalse(mOta.updateImage());

        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 41));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mOta.updateImage());
    }

    @Test
    public void updateApplicationInstallsTheApkAtTheUri() throws IOException {
        mService.appUpdateEnabled = true;
        File apk = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.apk");
        // The service accepts an application update only when updates are enabled and the path
        // names an existing file, so one byte is enough.
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write('P');
        }

        assertTrue(mOta.updateApplication(Uri.fromFile(apk)));
    }
}
