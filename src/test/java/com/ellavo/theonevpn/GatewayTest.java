/*
 * Checks how the app picks and keeps gateway regions. It covers the best region after launch, the
 * model a relaunch loads while the gateway is down, and how a RegionPing retries over its address
 * list. Expected region codes, addresses and server counts depend on the data the gateway serves.
 */
package com.ellavo.theonevpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ellavo.theonevpn.component.DataStore;
import com.ellavo.theonevpn.controller.RegionPing;
import com.ellavo.theonevpn.controller.RegionPingDelegate;
import com.ellavo.theonevpn.host.Device;
import com.ellavo.theonevpn.model.GatewayModel;
import com.ellavo.theonevpn.model.GatewayRegionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class GatewayTest extends AppRun {

    @Test
    public void theLeastDelayedRegionWinsAndTheGatewayListIsMerged() throws Exception {
        launched();

        GatewayModel gateway = DataStore.shared.gateway;
        assertEquals("us", gateway.bestRegion.region);
        // de's first address in gateways.json has no server: its ping moved on to the next
        assertEquals("127.0.0.1:8180", gateway.regionMap.get("de").foundAddress);
        assertEquals(1, gateway.regionMap.get("jp").premiumServerCount);
    }

    @Test
    public void aNewLaunchLoadsWhatTheLastOneFound() throws Exception {
        launched();
        GatewayModel gateway = DataStore.shared.gateway;
        openPicker();
        // Picking Japan closes the picker and stores jp as the selected region, which the relaunch
        // below must bring back.
        tap("Japan", () -> top() == null);

        // With no gateway to answer, what the new launch shows is what it loaded
        Device.gatewayDown();
        // relaunch clears the singletons, so DataStore is built again from preferences and its
        // gateway model is a new object holding what the last launch saved.
        device.relaunch();
        GatewayModel loaded = DataStore.shared.gateway;
        // gb is present even though no gateway answered, so the list came from storage, not from a
        // request.
        assertTrue(loaded != gateway && loaded.list.containsKey("gb"));
        assertEquals(gateway.regionMap.get("de").latency, loaded.regionMap.get("de").latency);
        assertEquals("127.0.0.1:8180", loaded.regionMap.get("gb").foundAddress);
        assertEquals("jp", DataStore.shared.state.selectedRegion);
        assertEquals("Japan", text(R.id.button_location_text));
    }

    @Test
    public void aPingTriesTheNextAddressAndGivesUpAfterThreeRounds() throws Exception {
        launched();
        final List<GatewayRegionInfo> reported = new ArrayList<>();
        RegionPingDelegate delegate = new RegionPingDelegate() {
            @Override
            public void regionPing(GatewayRegionInfo regionInfo) {
                reported.add(regionInfo);
            }
        };

        // Only the second address answers, so the delegate gets one report whose foundAddress is
        // that second address, found after the first one failed.
        RegionPing found = new RegionPing(new GatewayRegionInfo("us",
                Arrays.asList("127.0.0.1:8189", "127.0.0.1:8180")));
        found.delegate = delegate;
        found.start();
        assertTrue(device.until(() -> reported.size() == 1, 10000));
        assertEquals("127.0.0.1:8180", reported.get(0).foundAddress);
        assertEquals(1, reported.get(0).freeServerCount);

        // Neither address answers. The ping still reports exactly once, with foundAddress null,
        // after its retry counter has reached three.
        RegionPing lost = new RegionPing(new GatewayRegionInfo("us",
                Arrays.asList("127.0.0.1:8189", "127.0.0.1:8188")));
        lost.delegate = delegate;
        lost.start();
        // The longer limit leaves time for three full rounds of failing pings.
        assertTrue(device.until(() -> reported.size() == 2, 20000));
        assertNull(reported.get(1).foundAddress);
        assertEquals(3, lost.retryCounter);
    }
}
