/*
 * Checks that WiMDMServiceInit binds and hands out a Messenger, and that isBind on another thread
 * waits through a disconnect until the connection comes back.
 */
package com.valtetro.swpc.wimdmservice.api;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.ServiceConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class WiMDMServiceInitTest {

    @Test
    public void getInstanceBindsTheServicePackage() {
        ServiceHost.service();
        WiMDMServiceInit init = WiMDMServiceInit.getInstance(RuntimeEnvironment.getApplication());

        assertTrue(init.isBind());
        assertNotNull(init.getMessenger());
    }

    @Test
    public void isBindOnAnotherThreadSeesAConnectionThatArrivesWhileItWaits() throws Exception {
        ServiceConnection connection = ServiceHost.connection();
        WiMDMServiceInit init = WiMDMServiceInit.getInstance(RuntimeEnvironment.getApplication());
        ComponentName name = new ComponentName("com.valtetro.swpc.wimdmservice", "WiMDMService");
        // The callbacks are called directly, so the name is only passed through; after this
        // disconnect, isBind is left waiting.
        connection.onServiceDisconnected(name);
        FutureTask<Boolean> bound = new FutureTask<>(init::isBind);
        new Thread(bound).start();
        // Gives the other thread time to enter isBind before the connection returns.
        Thread.sleep(200);

        // Reconnecting with the same service binder also leaves the binding in place for later
        // tests.
        connection.onServiceConnected(name, ServiceHost.service().onBind(null));

        assertTrue(bound.get());
    }
}
