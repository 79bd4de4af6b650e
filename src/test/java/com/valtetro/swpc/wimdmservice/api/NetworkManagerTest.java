/*
 * Checks NetworkManager's SSID lists, enabling a policy SSID and adding the missing policy SSIDs,
 * against lists set in the shared service before each test.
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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

    private NetworkManager mNetwork;

    @Before
    public void setUp() {
        WiMDMService service = ServiceHost.service();
        // Each list is refilled because setWifi, addNetwork and a wipe change these lists in the
        // shared service.
        service.allSsids.clear();
        service.allSsids.addAll(Arrays.asList("School", "Home"));
        service.policySsids.clear();
        service.policySsids.addAll(Arrays.asList("School", "Lab"));
        service.enabledSsids.clear();
        service.enabledSsids.add("School");
        mNetwork = NetworkManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void eachSsidListComesBackByItsName() {
        assertEquals(Arrays.asList("School", "Home"), mNetwork.getAllSSID());
        assertEquals(Arrays.asList("School", "Lab"), mNetwork.getPolicySSID());
        assertEquals(Arrays.asList("School"), mNetwork.getEnableSSID());
    }

    @Test
    public void listsAskedFromTwoThreadsAtOnceEachComeBackByTheirName() throws Exception {
        // The service answers every registered client, so each list must reach the call that asked
        // for it and not the other.
        ServiceHost.assertEachThreadGetsItsOwn(Arrays.asList("School", "Home"), mNetwork::getAllSSID,
                Arrays.asList("School", "Lab"), mNetwork::getPolicySSID);
    }

    @Test
    public void setWifiEnablesAPolicySsidAndRefusesAnEmptyOne() {
        // Lab is in the policy list and not yet enabled, so the service appends it and answers
        // true.
        assertTrue(mNetwork.setWifi("Lab"));
        assertEquals(Arrays.asList("School", "Lab"), mNetwork.getEnableSSID());
        // An empty SSID is refused by the library itself, whatever the last answer was.
        assertFalse(mNetwork.setWifi(""));
    }

    @Test
    public void addNetworkAddsThePolicySsidsMissingFromAll() {
        // The service appends, in policy order, each policy SSID missing from the full list;
        // School is already there, so only Lab is added.
        mNetwork.addNetwork();
        assertEquals(Arrays.asList("School", "Home", "Lab"), mNetwork.getAllSSID());
    }
}
