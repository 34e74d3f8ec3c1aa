/*
 * Finds the best gateway region by pinging every region in DataStore's GatewayModel and keeps
 * delegates informed. pingAllRegions spreads regions over four RegionPingQueue instances. Each
 * queue pings its regions one at a time and reports back through regionPing. regionPing feeds the
 * result to GatewayModel.update and tells delegates about a new best region and each finished
 * ping. updateGatewayList fetches a fresh list from the best region's address and re-pings when
 * needed. The caller must set the public activity field before updateGatewayList results arrive.
 */
package com.ellavo.theonevpn.controller;

import android.app.Activity;

import com.ellavo.theonevpn.component.APIConnection;
import com.ellavo.theonevpn.component.DataStore;
import com.ellavo.theonevpn.model.GatewayModel;
import com.ellavo.theonevpn.model.GatewayRegionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GatewayDataController implements RegionPingDelegate {

    public static GatewayDataController shared = new GatewayDataController();
    public List<GatewayDataDelegate> delegates = new ArrayList<>();

    public Activity activity;

    /**
     * Four queues let four regions be pinged at once; regionPingersCounter is the next queue to
     * fill and carries over between pingAllRegions calls.
     */
    private List<RegionPingQueue> regionPingers = new ArrayList<>(4);
    private int regionPingersCounter = 0;

    public GatewayDataController() {
        for (int i = 0; i < 4; i++) {
            RegionPingQueue regionPingQueue = new RegionPingQueue();
            regionPingQueue.delegate = this;
            regionPingers.add(regionPingQueue);
        }
    }

    /**
     * Clears the best region and resets every region's info; queues already pinging are not
     * touched.
     */
    public void reset() {
        final GatewayModel gatewayModel = DataStore.shared.gateway;

        gatewayModel.bestRegion = null;

        for (Map.Entry<String, GatewayRegionInfo> entry : gatewayModel.regionMap.entrySet()) {
            entry.getValue().reset();
        }
    }

    public void pingAllRegions() {
        final GatewayModel gatewayModel = DataStore.shared.gateway;

        for (Map.Entry<String, GatewayRegionInfo> entry : gatewayModel.regionMap.entrySet()) {
            enqueuePing(entry.getValue());
        }

        // A best region kept from an earlier run is announced before any new ping result, then all
        // queues start.
        if (gatewayModel.bestRegion != null) {
            for (GatewayDataDelegate delegate : delegates) {
                delegate.foundBestRegion(gatewayModel.bestRegion);
            }
        }

        startAllPingQueues();
    }

    public void updateGatewayList() {
        final GatewayModel gatewayModel = DataStore.shared.gateway;
        final GatewayDataController self = this;

        // With no best region there is no address to ask, so nothing is fetched and delegates get
        // no list update.
        if (gatewayModel.bestRegion == null) {
            return;
        }

        final String bestAddress = gatewayModel.bestRegion.foundAddress;

        APIConnection.shared.get("https://" + bestAddress + "/g/w", new APIConnection.Listener() {
            @Override
            public void onResult(String errorMessage, JSONObject data) {
                // A failed request drops the best region and re-pings every region to find
                // another; a successful one re-pings only when updateList returns true.
                if (errorMessage != null || data == null) {
                    gatewayModel.bestRegion = null;
                    self.pingAllRegions();
                } else {
                    if (gatewayModel.updateList(data)) {
                        self.pingAllRegions();
                    }
                }

                // Posted to activity's UI thread from the network callback; this runs after
                // failures too, passing whatever list the model holds.
                self.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (GatewayDataDelegate delegate : self.delegates) {
                            delegate.updateGatewayList(gatewayModel.list);
                        }
                    }
                });
            }
        });
    }

    // Distributes regions over the ping queues in round-robin order
    private void enqueuePing(GatewayRegionInfo regionInfo) {
        // With four queues, regions go to queues 0, 1, 2, 3, 0 and so on, so five regions leave
        // queue 0 with two.
        regionPingers.get(regionPingersCounter).enqueue(regionInfo);
        ++regionPingersCounter;
        if (regionPingersCounter >= regionPingers.size()) {
            regionPingersCounter = 0;
        }
    }

    private void startAllPingQueues() {
        for (RegionPingQueue regionPingQueue : regionPingers) {
            regionPingQueue.start();
        }
    }

    @Override
    public void regionPing(GatewayRegionInfo regionInfo) {

        // Computed while the reporting queue has already cleared its current pinger but not yet
        // started its next one, so the flag is true only when no queue has a pending or running
        // ping.
        boolean isAllRegionsChecked = true;
        for (RegionPingQueue regionPingQueue : regionPingers) {
            if (!regionPingQueue.isEmpty()) {
                isAllRegionsChecked = false;
                break;
            }
        }

        GatewayModel gatewayModel = DataStore.shared.gateway;

        GatewayRegionInfo savedBestRegion = gatewayModel.bestRegion;
        gatewayModel.update(regionInfo);

        // Reference comparison: foundBestRegion fires only when update left a different object in
        // bestRegion than before.
        if (gatewayModel.bestRegion != savedBestRegion) {
            for (GatewayDataDelegate delegate : delegates) {
                delegate.foundBestRegion(gatewayModel.bestRegion);
            }
        }

        for (GatewayDataDelegate delegate : delegates) {
            delegate.regionPing(regionInfo, isAllRegionsChecked);
        }
    }
}
