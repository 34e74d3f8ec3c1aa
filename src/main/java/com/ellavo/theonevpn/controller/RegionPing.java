/*
 * Pings one region by requesting "/g/f" with its region name from each of its addresses in turn,
 * timing each request from its start. The first reply carrying both server counts fills in the
 * GatewayRegionInfo and is reported to the delegate. Errors, empty replies or missing keys move on
 * to the next address. A run ends with a single delegate call, whether it succeeds or gives up.
 */
package com.ellavo.theonevpn.controller;

import com.ellavo.theonevpn.component.APIConnection;
import com.ellavo.theonevpn.model.GatewayRegionInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionPing {

    public RegionPingDelegate delegate;
    public GatewayRegionInfo regionInfo;

    /**
     * addressIndex is the position in regionInfo.addresses being tried; retryCounter counts full
     * passes that found nothing.
     */
    public int addressIndex;
    public int retryCounter;
    public long pingStartTime;

    public RegionPing(GatewayRegionInfo regionInfo) {
        this.regionInfo = regionInfo;

        this.addressIndex = 0;
        this.retryCounter = 0;
        this.pingStartTime = 0;
    }

    public void start() {
        final RegionPing self = this;
        // addresses must not be empty, or this get throws on index 0.
        final String address = this.regionInfo.addresses.get(this.addressIndex);
        this.pingStartTime = System.currentTimeMillis();
        APIConnection.shared.get("http://" + address + "/g/f?region=" + this.regionInfo.region, new APIConnection.Listener() {
            @Override
            public void onResult(String errorMessage, JSONObject data) {
                if (errorMessage != null || data == null) {
                    self.pingNext();
                } else {
                    try {
                        self.regionInfo.freeServerCount = data.getInt("freeServerCount");
                        self.regionInfo.premiumServerCount = data.getInt("premiumServerCount");
                        // foundAddress is the address updateGatewayList later queries; latency is
                        // wall-clock time from request start to reply.
                        self.regionInfo.foundAddress = self.regionInfo.addresses.get(self.addressIndex);
                        self.regionInfo.foundTime = System.currentTimeMillis();
                        self.regionInfo.latency = self.regionInfo.foundTime - self.pingStartTime;
                        self.delegate.regionPing(self.regionInfo);
                    } catch (JSONException e) {
                        self.pingNext();
                    }
                }
            }
        });
    }

    // Tries the next address; after all addresses fail, restarts up to 3 rounds in total
    private void pingNext() {
        ++this.addressIndex;
        if (this.addressIndex >= this.regionInfo.addresses.size()) {
            // Example with two addresses that always fail: passes ending with retryCounter 1 and 2
            // restart from index 0, and the third exhausted pass reports, giving six requests in
            // total.
            if (this.regionInfo.foundAddress == null) {
                ++this.retryCounter;
                if (this.retryCounter < 3) {
                    this.addressIndex = 0;
                    this.start();
                } else {
                    this.delegate.regionPing(this.regionInfo);
                }
            } else {
                // A region that already has foundAddress is reported after one failed pass without
                // retrying, keeping the result fields it had.
                this.delegate.regionPing(this.regionInfo);
            }
        } else {
            this.start();
        }
    }
}
