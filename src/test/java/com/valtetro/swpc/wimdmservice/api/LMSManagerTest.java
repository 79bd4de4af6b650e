/*
 * Checks LMSManager registration against the service: the values it sends, the code it returns,
 * that a caller keeps waiting for its own answer when a reply of another kind arrives first, and
 * the label for each status code.
 */
package com.valtetro.swpc.wimdmservice.api;

import static com.valtetro.swpc.wimdmservice.api.ServiceConstants.MSG_SUPPORT_OTA_RESPONSE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.valtetro.swpc.wimdmservice.WiMDMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LMSManagerTest {

    @Test
    public void registerToLmsSendsTheStudentValuesAndGivesTheCode() {
        WiMDMService service = ServiceHost.service();
        LMSManager lms = LMSManager.newInstance(RuntimeEnvironment.getApplication());
        Map<String, String> student = new LinkedHashMap<>();
        student.put("name", "Ana");
        student.put("id", "S1024");

        // The map's values go out in iteration order, name then id, and the service answers 1
        // because the data and the URL are both non-empty.
        int code = lms.registerToLms(student, "https://lms.example/register", "register");

        assertEquals(1, code);
        assertArrayEquals(new String[] {"Ana", "S1024"}, service.lmsStudentData);
        assertEquals("https://lms.example/register", service.lmsUrl);
        assertEquals("register", service.lmsAction);
    }

    @Test
    public void registerToLmsWaitsForItsAnswerPastAnotherClientsAnswer() throws Exception {
        ServiceHost.service();
        LMSManager lms = LMSManager.newInstance(RuntimeEnvironment.getApplication());
        Map<String, String> student = new LinkedHashMap<>();
        student.put("name", "Ana");
        // An empty URL fails the service's check and comes back as -3; this first full exchange
        // also finishes before the service looper is paused.
        assertEquals(-3, lms.registerToLms(student, "", "register"));
        Looper serviceLooper = null;
        // The service looper is the one whose thread has the HandlerThread name set in the
        // service's onCreate.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("WiMDMService")) {
                serviceLooper = looper;
            }
        }
        // While the looper is paused the register request stays queued, so the caller below blocks
        // waiting for an answer.
        ShadowLooper.pauseLooper(serviceLooper);
        FutureTask<Integer> code = new FutureTask<>(
                () -> lms.registerToLms(student, "https://lms.example/register", "register"));
        Thread caller = new Thread(code);
        caller.start();
        // Polls until the caller thread is parked waiting for its reply.
        while (caller.getState() != Thread.State.WAITING
                && caller.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(10);
        }
        // The service answers every registered client, so another client's answer comes here too.
        Field client = LMSManager.class.getDeclaredField("mMessenger");
        client.setAccessible(true);
        ((Messenger) client.get(lms)).send(Message.obtain(null, MSG_SUPPORT_OTA_RESPONSE));
        // Gives the caller time to take the wrong reply, if it would, before the real answer is
        // produced.
        Thread.sleep(200);
        ShadowLooper.unPauseLooper(serviceLooper);

        // Only the register answer gives 1; the timeout turns a caller that never returns into a
        // failure instead of a hang.
        assertEquals(1, (int) code.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void getStatusInfoLabelsEachCode() {
        ServiceHost.service();
        LMSManager lms = LMSManager.newInstance(RuntimeEnvironment.getApplication());

        assertEquals("Successful", lms.getStatusInfo(1));
        assertEquals("Registration off", lms.getStatusInfo(0));
        assertEquals("Network Error", lms.getStatusInfo(-2));
        assertEquals("Data Error", lms.getStatusInfo(-3));
        assertEquals("Other", lms.getStatusInfo(-1));
        // Any code other than the four named ones, here -1 and 7, falls back to Other.
        assertEquals("Other", lms.getStatusInfo(7));
    }
}
