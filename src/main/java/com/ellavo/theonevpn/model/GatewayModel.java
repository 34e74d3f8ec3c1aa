/*
 * Keeps gateway address lists per region and picks the region with the lowest known latency among
 * those with a found address. load() fills the lists from SharedPreferences, or from the bundled
 * gateways.json when nothing is stored, shuffles each region's addresses, builds a
 * GatewayRegionInfo per region with its saved metrics, and passes each to update() to choose
 * bestRegion. persist() writes the lists back and has each region save its own metrics in the same
 * "gateway" file. updateList() adds only regions not already known.
 */
package com.ellavo.theonevpn.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.ellavo.theonevpn.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GatewayModel {
    /**
     * Region name to its gateway addresses; saving them as a string set keeps neither order nor
     * duplicates.
     */
    public Map<String, List<String>> list = new HashMap<>();
    /**
     * Region with the lowest latency passed to update() among those with a found address; null
     * when none has one.
     */
    public GatewayRegionInfo bestRegion = null;

    public Map<String, GatewayRegionInfo> regionMap = new HashMap<>();

    public void persist(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("gateway", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        Set<String> regionNames = new HashSet<>();
        for (Map.Entry<String, List<String>> entry: this.list.entrySet()) {
            regionNames.add(entry.getKey());
            Set<String> addresses = new HashSet<>();
            for (String address: entry.getValue()) {
                addresses.add(address);
            }
            editor.putStringSet("gateway:regionAddresses:" + entry.getKey(), addresses);
        }
        editor.putStringSet("gateway:regionNames", regionNames);
        // commit() writes synchronously, so the lists are stored before each region writes its own
        // values.
        editor.commit();
        for (Map.Entry<String, GatewayRegionInfo> entry: regionMap.entrySet()) {
            entry.getValue().persist(context);
        }
    }

    public void load(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("gateway", Context.MODE_PRIVATE);
        // Reset so that a missing name set, or names without address sets, lead to the asset
        // fallback below.
        this.list = null;
        Set<String> regionNames = sharedPref.getStringSet("gateway:regionNames", null);
        if (regionNames != null) {
            this.list = new HashMap<>();
            for (String regionName: regionNames) {
                Set<String> addressesSet = sharedPref.getStringSet("gateway:regionAddresses:" + regionName, null);
                if (addressesSet != null) {
                    List<String> addresses = new ArrayList<>();
                    for (String address: addressesSet) {
                        addresses.add(address);
                    }
                    // Shuffled on each load, so address order can differ between runs.
                    Collections.shuffle(addresses);
                    this.list.put(regionName, addresses);
                }
            }
        }

        if (this.list == null || this.list.size() == 0) {
            this.list = new HashMap<>();
            // A malformed asset leaves list holding only the regions parsed before the error,
            // possibly none.
            String gatewaysJson = Utils.readTextFromAsset(context.getAssets(), "gateways.json");
            try {
                JSONObject jsonObj = new JSONObject(gatewaysJson);

                Iterator<String> iter = jsonObj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    JSONArray addressArray = jsonObj.getJSONArray(key);
                    if (addressArray != null) {
                        ArrayList<String> addresses = Utils.jsonArray2List(addressArray);
                        Collections.shuffle(addresses);
                        this.list.put(key, addresses);
                    }
                }
            } catch (JSONException e) {
            }
        }
        // bestRegion is chosen afresh, but regionMap is not cleared, so regions from an earlier
        // load stay in it.
        this.bestRegion = null;
        for (Map.Entry<String, List<String>> entry: this.list.entrySet()) {
            GatewayRegionInfo region = new GatewayRegionInfo(entry.getKey(), entry.getValue());
            regionMap.put(entry.getKey(), region);
            region.load(context);
            update(region);
        }
        // After the choice, the best region's latency becomes Long.MAX_VALUE, so any region later
        // passed to update() with a found address and a lower latency replaces it; a region at 120
        // wins because MAX_VALUE > 120.
        if (bestRegion != null) {
            bestRegion.latency = Long.MAX_VALUE;
        }
    }

    /**
     * Adds response regions not yet in list and returns true if any were added; known regions keep
     * their old addresses, and new ones start with no found address, so update() does not pick
     * them here.
     */
    public boolean updateList(JSONObject rsp) {
        Iterator<String> iter = rsp.keys();
        boolean updated = false;
        while (iter.hasNext()) {
            String key = iter.next();
            try {
                JSONArray addressArray = rsp.getJSONArray(key);
                if (addressArray != null) {
                    ArrayList<String> addresses = Utils.jsonArray2List(addressArray);
                    if (!this.list.containsKey(key)) {
                        this.list.put(key, addresses);
                        updated = true;
                        GatewayRegionInfo region = new GatewayRegionInfo(key, addresses);
                        regionMap.put(key, region);
                        update(region);
                    }
                }
            } catch (JSONException e) {
            }
        }
        return updated;
    }

    public void update(GatewayRegionInfo region) {
        // A region replaces bestRegion only if it has a found address and there is no best yet or
        // its latency is strictly lower; a tie keeps the current one.
        if (this.bestRegion == null || this.bestRegion.latency > region.latency) {
            if (region.foundAddress != null) {
                this.bestRegion = region;
            }
        }
    }
}
