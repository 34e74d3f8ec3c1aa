/*
 * Callback for a finished ping of one region, used whether the ping succeeded or not.
 */
package com.ellavo.theonevpn.controller;

import com.ellavo.theonevpn.model.GatewayRegionInfo;

public interface RegionPingDelegate {
    void regionPing(GatewayRegionInfo regionInfo);
}
