/*
 * Syncs server list choices between the shared StateModel and its delegates. checkStatus forces
 * the premium list when a premium token exists and copies the gateway regions and best region. It
 * then sends each delegate the list type, region status and stored region, flagged as initial. The
 * setters update StateModel and notify delegates, but a region pick is refused while the premium
 * list is chosen without a token.
 */
package com.ellavo.theonevpn.controller;

import com.ellavo.theonevpn.component.DataStore;
import com.ellavo.theonevpn.model.GatewayModel;
import com.ellavo.theonevpn.model.GatewayRegionInfo;
import com.ellavo.theonevpn.model.PurchaseModel;
import com.ellavo.theonevpn.model.ServerListEnum;
import com.ellavo.theonevpn.model.StateModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListController {

    public static ServerListController shared = new ServerListController();
    public List<ServerListDelegate> delegates = new ArrayList<>();

    private GatewayRegionInfo bestRegion = null;
    /**
     * Keys are only added or overwritten from GatewayModel, never removed, so regions from earlier
     * checkStatus calls stay.
     */
    private Map<String, GatewayRegionInfo> regionMap = new HashMap<>();

    public void checkStatus() {

        GatewayModel gatewayModel = DataStore.shared.gateway;
        StateModel stateModel = DataStore.shared.state;

        PurchaseModel purchaseModel = DataStore.shared.purchase;
        // Only upgrades: without a token the stored list choice is left as it is, even if it is
        // PREMIUM.
        if (purchaseModel.premiumToken != null) {
            stateModel.selectedServerList = ServerListEnum.PREMIUM;
        }

        for (Map.Entry<String, GatewayRegionInfo> entry : gatewayModel.regionMap.entrySet()) {
            this.regionMap.put(entry.getKey(), entry.getValue());
        }

        this.bestRegion = gatewayModel.bestRegion;

        for (ServerListDelegate delegate : delegates) {
            delegate.selectServerList(stateModel.selectedServerList);
            delegate.serverListStatus(this.regionMap, this.bestRegion);
            // onInit true marks this as a replay of the stored selection rather than a user pick
            // from setSelectedRegion.
            delegate.selectRegion(stateModel.selectedRegion, true);
        }
    }

    public void setSelectedServerList(ServerListEnum serverListEnum) {
        StateModel stateModel = DataStore.shared.state;
        stateModel.selectedServerList = serverListEnum;

        for (ServerListDelegate delegate : delegates) {
            delegate.selectServerList(serverListEnum);
        }
    }

    public void setSelectedRegion(String region) {

        PurchaseModel purchaseModel = DataStore.shared.purchase;
        StateModel stateModel = DataStore.shared.state;

        // Premium regions require a premium token
        if (stateModel.selectedServerList == ServerListEnum.PREMIUM && purchaseModel.premiumToken == null) {
            // On refusal selectedRegion keeps its old value and delegates get only
            // selectRegionFailed.
            for (ServerListDelegate delegate : delegates) {
                delegate.selectRegionFailed();
            }
            return;
        }
        stateModel.selectedRegion = region;

        for (ServerListDelegate delegate : delegates) {
            delegate.selectRegion(region, false);
        }
    }
}
