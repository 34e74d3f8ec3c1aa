/*
 * Callbacks from GatewayDataController: best-region changes, each finished region ping with an
 * all-done flag, and refreshed gateway lists.
 */
package com.ellavo.theonevpn.controller;

import com.ellavo.theonevpn.model.GatewayRegionInfo;

import java.util.List;
import java.util.Map;

public interface GatewayDataDelegate {
    void foundBestRegion(GatewayRegionInfo regionInfo);
    void regionPing(GatewayRegionInfo regionInfo, boolean isAllRegionsChecked);
    void updateGatewayList(Map<String, List<String>> list);
}
