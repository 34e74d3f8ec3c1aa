/*
 * Shows the server picker, a free/VIP tab pair over a list fed by SelectServerListAdapter, with
 * the shared ServerListController as the source of data and selections. onViewCreated registers
 * this fragment as a controller delegate and calls checkStatus. The controller then reports back
 * through the four delegate methods, which refill the adapter's lists, switch tabs, close overlays
 * after a pick or open VipPurchaseFragment when a pick fails. Clicks only send requests to the
 * controller, and screen changes happen in those callbacks. onDestroy removes the delegate again.
 */
package com.ellavo.theonevpn.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.ellavo.theonevpn.R;
import com.ellavo.theonevpn.controller.ServerListController;
import com.ellavo.theonevpn.controller.ServerListDelegate;
import com.ellavo.theonevpn.model.GatewayRegionInfo;
import com.ellavo.theonevpn.model.ServerListEnum;

import java.util.Map;

public class SelectServerFragment extends Fragment implements ServerListDelegate {

    /**
     * Created in onViewCreated before the fragment registers as a delegate, because the callbacks
     * write into its public lists and tab field.
     */
    private SelectServerListAdapter serverListAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_server, container, false);
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final MainActivity activity = (MainActivity) getActivity();
        activity.hideLastFragment();

        serverListAdapter = new SelectServerListAdapter(activity);

        Button closeButton = (Button) view.findViewById(R.id.button_close_about_menu);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close leaves the picker entirely, while the back button below hides only this
                // fragment.
                activity.hideAllFragments();
            }
        });

        Button backButton = (Button) view.findViewById(R.id.button_back_about_menu);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.hideFragment(SelectServerFragment.this);
            }
        });

        Button freeButton = (Button) view.findViewById(R.id.button_tab_free);
        freeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only tells the controller. The tab backgrounds and the adapter's tab change when
                // selectServerList is called back.
                ServerListController.shared.setSelectedServerList(ServerListEnum.FREE);
            }
        });

        Button vipButton = (Button) view.findViewById(R.id.button_tab_vip);
        vipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ServerListController.shared.setSelectedServerList(ServerListEnum.PREMIUM);
            }
        });

        ListView listView = (ListView) view.findViewById(R.id.server_list_view);
        listView.setAdapter(serverListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Position 0 is the optimal-location row, for which getItem returns null, so an
                // empty region string is sent to the controller.
                GatewayRegionInfo info = (GatewayRegionInfo) parent.getAdapter().getItem(position);
                String region = info != null ? info.region : "";
                ServerListController.shared.setSelectedRegion(region);
            }
        });

        // Registered before checkStatus so that any report checkStatus makes can reach this
        // fragment.
        ServerListController.shared.delegates.add(this);
        ServerListController.shared.checkStatus();
    }

    @Override
    public void onDestroy() {
        // Unregistering here stops the controller from calling this fragment's callbacks after it
        // is destroyed.
        ServerListController.shared.delegates.remove(this);
        super.onDestroy();
    }

    //====================================================================================================
    // Server List Delegate
    //====================================================================================================

    @Override
    public void serverListStatus(Map<String, GatewayRegionInfo> regionMap, GatewayRegionInfo optimalGatewayInfo) {
        serverListAdapter.optimalGateway = optimalGatewayInfo;

        // Both lists are rebuilt from scratch on each report, so a region the controller drops
        // disappears. A region with both free and premium servers lands in both lists, and one
        // with both counts at 0 lands in neither. Row order follows the map's iteration order.
        serverListAdapter.freeCountries.clear();
        serverListAdapter.premiumCountries.clear();

        for (Map.Entry<String, GatewayRegionInfo> entry : regionMap.entrySet()) {
            if (entry.getValue().freeServerCount > 0) {
                serverListAdapter.freeCountries.add(entry.getValue());
            }

            if (entry.getValue().premiumServerCount > 0) {
                serverListAdapter.premiumCountries.add(entry.getValue());
            }
        }

        // Redraws the rows, since getCount and getView read the lists just filled.
        serverListAdapter.notifyDataSetChanged();
    }

    @Override
    public void selectServerList(ServerListEnum tab) {
        final View view = getView();
        Button freeButton = (Button) view.findViewById(R.id.button_tab_free);
        Button vipButton = (Button) view.findViewById(R.id.button_tab_vip);

        // Any tab value other than PREMIUM is shown as the free tab.
        if (tab == ServerListEnum.PREMIUM) {
            freeButton.setBackground(getResources().getDrawable(R.drawable.free_tab_button_inactive));
            vipButton.setBackground(getResources().getDrawable(R.drawable.vip_tab_button_active));
        } else {
            freeButton.setBackground(getResources().getDrawable(R.drawable.free_tab_button_active));
            vipButton.setBackground(getResources().getDrawable(R.drawable.vip_tab_button_inactive));
        }

        // The adapter's tab decides which list getCount, getItem and getView read.
        serverListAdapter.selectedServerTab = tab;
        serverListAdapter.notifyDataSetChanged();
    }

    @Override
    public void selectRegion(String region, boolean onInit) {
        // The report from checkStatus keeps the picker open. Only the user's pick closes all
        // overlays.
        if (onInit) {
            return;
        }

        final MainActivity activity = (MainActivity) getActivity();
        activity.hideAllFragments();
    }

    @Override
    public void selectRegionFailed() {
        ((MainActivity) getActivity()).showFragment(new VipPurchaseFragment());
    }

}
