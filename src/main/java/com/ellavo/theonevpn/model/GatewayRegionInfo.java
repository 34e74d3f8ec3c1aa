/*
 * Holds one region's gateway addresses plus the results found for it, and reads or writes those
 * results under region-prefixed keys in the "gateway" preferences file.
 */
package com.ellavo.theonevpn.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;

public class GatewayRegionInfo {
    public String region;
    public List<String> addresses;
    /**
     * Address chosen for this region; null means none found, and GatewayModel.update() then skips
     * the region.
     */
    public String foundAddress;
    /**
     * Compared by GatewayModel.update(), where lower wins; 0 is both the starting value and the
     * value for a missing key.
     */
    public long latency;
    public long foundTime;
    public int freeServerCount;
    public int premiumServerCount;

    public GatewayRegionInfo(String region, List<String> addresses) {
        this.region = region;
        this.addresses = addresses;
        foundAddress = null;
        latency = 0;
        foundTime = 0;
        freeServerCount = 0;
        premiumServerCount = 0;
    }

    /**
     * Clears the found results but keeps region and addresses.
     */
    public void reset() {
        foundAddress = null;
        latency = 0;
        foundTime = 0;
        freeServerCount = 0;
        premiumServerCount = 0;
    }

    /**
     * Missing keys give null and zeros, matching a freshly constructed instance.
     */
    public void load(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("gateway", Context.MODE_PRIVATE);
        foundTime = sharedPref.getLong("gateway:" + region + ":foundTime", 0);
        foundAddress = sharedPref.getString("gateway:" + region + ":foundAddress", null);
        latency = sharedPref.getLong("gateway:" + region + ":latency", 0);
        freeServerCount = sharedPref.getInt("gateway:" + region + ":freeServerCount", 0);
        premiumServerCount = sharedPref.getInt("gateway:" + region + ":premiumServerCount", 0);
    }

    /**
     * Addresses are not written here; GatewayModel.persist() saves them.
     */
    public void persist(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("gateway", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("gateway:" + region + ":foundAddress", foundAddress);
        editor.putLong("gateway:" + region + ":foundTime", foundTime);
        editor.putLong("gateway:" + region + ":latency", latency);
        editor.putInt("gateway:" + region + ":freeServerCount", freeServerCount);
        editor.putInt("gateway:" + region + ":premiumServerCount", premiumServerCount);
        editor.commit();
    }
}
