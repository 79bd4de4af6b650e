/*
 * Checks that a backup request and then a restore request each lead to one success broadcast,
 * received in that order and told apart by their BACKUPORRESTORE extra.
 */
package com.valtetro.swpc.wimdmservice.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackupAndRestoreManagerTest {

    @Test
    public void backupThenRestoreBringSuccessBroadcastsWithThreeThenFour() {
        // Called only for its side effect: the shared service is created and bound before the
        // manager is first used.
        ServiceHost.service();
        Application app = RuntimeEnvironment.getApplication();
        List<Integer> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without the extra would record 0, which cannot match the expected
                // list.
                received.add(intent.getIntExtra(ServiceConstants.BACKUPORRESTORE, 0));
            }
        }, new IntentFilter(ServiceConstants.INTENT_WIMDM_BACKUPORRESTOREFILE_SUCCESS));
        BackupAndRestoreManager manager = BackupAndRestoreManager.getInstance(app);

        manager.backupFile();
        // Runs the main looper's queued work so a broadcast already sent reaches the receiver
        // before the next request.
        shadowOf(Looper.getMainLooper()).idle();
        manager.restoreFile();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(3, 4), received);
    }
}
