/*
 * Feeds the server picker's ListView. Row 0 is always the optimal-location entry, and rows 1
 * onward come from either freeCountries or premiumCountries, chosen by selectedServerTab. The
 * owning fragment fills the public lists and fields and then calls notifyDataSetChanged. getView
 * then maps each region to its name, its flag and a signal icon chosen by getLatencyLevel.
 */
package com.ellavo.theonevpn.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ellavo.theonevpn.Config;
import com.ellavo.theonevpn.R;
import com.ellavo.theonevpn.model.GatewayRegionInfo;
import com.ellavo.theonevpn.model.ServerListEnum;

import java.util.ArrayList;
import java.util.List;

public class SelectServerListAdapter extends BaseAdapter {

    private MainActivity activity;
    private LayoutInflater inflater;

    // Different tabs for different type servers (free, vip)
    public ServerListEnum selectedServerTab = ServerListEnum.FREE;

    /**
     * Latency source for row 0. A null value draws signal level 1.
     */
    public  GatewayRegionInfo optimalGateway = null;
    public List<GatewayRegionInfo> freeCountries = new ArrayList<>();
    public List<GatewayRegionInfo> premiumCountries = new ArrayList<>();

    public SelectServerListAdapter(MainActivity activity) {
        this.activity = activity;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (selectedServerTab == ServerListEnum.FREE) {
            // One extra row for the optimal entry, so an empty list still gives a count of 1.
            return 1 + freeCountries.size();
        } else {
            return 1 + premiumCountries.size();
        }
    }

    @Override
    public Object getItem(int i) {
        if (i == 0) {
            // Row 0 has no region object, so callers must handle null.
            return null;
        }

        if (selectedServerTab == ServerListEnum.FREE) {
            return freeCountries.get(i - 1);
        }

        return premiumCountries.get(i - 1);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Buckets a latency into icon levels 1 to 4, which serve as indices into
     * Config.latencyIconsId. For example, 150 gives 4 and 250 gives 3. Both 450 and 600 give 2,
     * since only values above 600 drop to 1, and 0 also gives 1.
     */
    public static int getLatencyLevel(long latency) {
        if (latency == 0 || latency > 600) {
            return 1;
        } else if (latency < 200) {
            return 4;
        } else if (latency < 400) {
            return 3;
        }
        return 2;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on each call, and the recycled view argument is not reused.
        View rowView = inflater.inflate(R.layout.list_select_server_item, viewGroup, false);

        ImageView flagImage = (ImageView) rowView.findViewById(R.id.server_list_flag_image);
        TextView vipIcon = (TextView) rowView.findViewById(R.id.server_list_text_vip);
        TextView labelName = (TextView) rowView.findViewById(R.id.server_list_text_name);
        ImageView signalImage = (ImageView) rowView.findViewById(R.id.server_list_signal_image);

        if (selectedServerTab == ServerListEnum.FREE) {
            // INVISIBLE keeps the VIP label's space, so rows are laid out the same on both tabs.
            vipIcon.setVisibility(View.INVISIBLE);
        } else {
            vipIcon.setVisibility(View.VISIBLE);
        }

        if (i == 0) {
            flagImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.optimal_icon));
            labelName.setText(activity.getString(R.string.optimal_location));

            int latencyLevel = 1;
            if (optimalGateway != null) {
                latencyLevel = getLatencyLevel(optimalGateway.latency);
            }

            signalImage.setImageDrawable(activity.getResources().getDrawable(Config.latencyIconsId[latencyLevel]));
        } else {
            GatewayRegionInfo info;
            if (selectedServerTab == ServerListEnum.FREE) {
                info = freeCountries.get(i - 1);
            } else {
                info = premiumCountries.get(i - 1);
            }

            if (info != null) {
                int latencyLevel = getLatencyLevel(info.latency);
                // The region string is the key into both Config maps, which give the resource IDs
                // for the name string and the flag drawable.
                labelName.setText(activity.getString(Config.regionNamesId.get(info.region)));
                flagImage.setImageDrawable(activity.getResources().getDrawable(Config.regionFlagImagesId.get(info.region)));
                signalImage.setImageDrawable(activity.getResources().getDrawable(Config.latencyIconsId[latencyLevel]));
            }
        }

        return rowView;
    }
}
