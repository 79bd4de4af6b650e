package com.valtetro.swpc.wimdmservice.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valtetro.swpc.wimdmservice.WiMDMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LMSManagerTest {

    @Test
    public void registerToLmsSendsTheStudentValuesAndGivesTheCode() {
        WiMDMService service = ServiceHost.service();
        LMSManager lms = LMSManager.newInstance(RuntimeEnvironment.getApplication());
        Map<String, String> student = new LinkedHashMap<>();
        student.put("name", "Ana");
        student.put("id", "S1024");

        int code = lms.registerToLms(student, "https://lms.example/register", "register");

        assertEquals(1, code);
        assertArrayEquals(new String[] {"Ana", "S1024"}, service.lmsStudentData);
        assertEquals("https://lms.example/register", service.lmsUrl);
        assertEquals("register", service.lmsAction);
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
        assertEquals("Other", lms.getStatusInfo(7));
    }
}
