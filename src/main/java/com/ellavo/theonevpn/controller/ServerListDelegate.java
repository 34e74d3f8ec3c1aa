/*
 * Callbacks from ServerListController for list type, region status, region selection and refused
 * selection.
 */
package com.ellavo.theonevpn.controller;

import com.ellavo.theonevpn.model.GatewayRegionInfo;
import com.ellavo.theonevpn.model.ServerListEnum;

import java.util.Map;

public interface ServerListDelegate {
    void selectServerList(ServerListEnum type);
    void serverListStatus(Map<String, GatewayRegionInfo> regionMap, GatewayRegionInfo bestRegion);
    /**
     * onInit is true when sent from checkStatus and false after setSelectedRegion.
     */
    void selectRegion(String region, boolean onInit);
    void selectRegionFailed();
}
