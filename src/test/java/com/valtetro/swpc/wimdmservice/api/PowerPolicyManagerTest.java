/*
 * Checks that PowerPolicyManager lists the service's power modes in order and sets the current
 * activity's window brightness from a mode's 0 to 255 level.
 */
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
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PowerPolicyManagerTest {

    private Activity mActivity;

    private PowerPolicyManager mPower;

    @Before
    public void setUp() {
        WiMDMService service = ServiceHost.service();
        service.powerModes.clear();
        service.powerModes.put("saving", 51);
        service.powerModes.put("normal", 204);
        // An earlier screen asked first, as when the app moves from one activity to the next.
        PowerPolicyManager.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // The manager must act on this second activity, because brightness is read from mActivity.
        mPower = PowerPolicyManager.getInstance(mActivity);
    }

    private float brightness() {
        return mActivity.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void setPowerModeSetsTheWindowBrightnessOfThatMode() {
        List<String> modes = mPower.getPowerModeName();
        assertEquals(Arrays.asList("saving", "normal"), modes);

        mPower.setPowerMode("normal");

        // The service answers with the mode's level, 204, and 204 / 255, about 0.8, is the
        // expected window brightness fraction.
        assertEquals(204 / 255f, brightness(), 0.0001f);
        // The list handed out before stays as it was.
        assertEquals(Arrays.asList("saving", "normal"), modes);
    }

    @Test
    public void setPowerModeOfAnEmptyOrUnknownModeLeavesTheBrightness() {
        mPower.setPowerMode("saving");

        mPower.setPowerMode("");
        // The service answers an unknown mode with an empty list, so neither call may change the
        // 51 / 255, about 0.2, set first.
        mPower.setPowerMode("turbo");

        assertEquals(51 / 255f, brightness(), 0.0001f);
    }
}
