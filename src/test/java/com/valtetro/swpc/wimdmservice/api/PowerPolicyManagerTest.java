package com.valtetro.swpc.wimdmservice.api;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.valtetro.swpc.wimdmservice.WiMDMService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PowerPolicyManagerTest {

    /** The manager keeps the activity of its first getInstance, so the tests share it. */
    private static Activity sActivity;

    private PowerPolicyManager mPower;

    @Before
    public void setUp() {
        WiMDMService service = ServiceHost.service();
        service.powerModes.clear();
        service.powerModes.put("saving", 51);
        service.powerModes.put("normal", 204);
        if (sActivity == null) {
            sActivity = Robolectric.buildActivity(Activity.class).setup().get();
        }
        mPower = PowerPolicyManager.getInstance(sActivity);
    }

    private float brightness() {
        return sActivity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void setPowerModeSetsTheWindowBrightnessOfThatMode() {
        assertEquals(Arrays.asList("saving", "normal"), mPower.getPowerModeName());

        mPower.setPowerMode("normal");

        assertEquals(204 / 255f, brightness(), 0.0001f);
    }

    @Test
    public void setPowerModeOfAnEmptyOrUnknownModeLeavesTheBrightness() {
        mPower.setPowerMode("saving");

        mPower.setPowerMode("");
        mPower.setPowerMode("turbo");

        assertEquals(51 / 255f, brightness(), 0.0001f);
    }
}
