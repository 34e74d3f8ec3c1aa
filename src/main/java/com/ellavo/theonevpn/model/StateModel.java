/*
 * Holds UI and connection state and saves part of it to the "state" preferences file; tutorialPage
 * and connectionStatus are neither saved nor loaded, so they last only in memory.
 */
package com.ellavo.theonevpn.model;

import android.content.Context;
import android.content.SharedPreferences;

import de.blinkt.openvpn.core.ConnectionStatus;

public class StateModel {
    public boolean isTutorialPassed = false;
    public int tutorialPage = 0;
    public ConnectionStatus connectionStatus = ConnectionStatus.UNKNOWN_LEVEL;
    public ServerListEnum selectedServerList = ServerListEnum.FREE;
    /**
     * Empty means no region chosen; VPNConnectionController then requests the gateway's best
     * region.
     */
    public String selectedRegion = "";
    public int ratingCounter = 0;

    public void persist(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("state", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("state:isTutorialPassed", this.isTutorialPassed);
        editor.putString("state:selectedRegion", this.selectedRegion);
        editor.putInt("state:selectedServerList", this.selectedServerList.getValue());
        editor.putInt("state:ratingCounter", this.ratingCounter);
        editor.commit();
    }

    public void load(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("state", Context.MODE_PRIVATE);
        this.isTutorialPassed = sharedPref.getBoolean("state:isTutorialPassed", false);
        this.selectedRegion = sharedPref.getString("state:selectedRegion", "");
        // The stored int is used as an index into values(), so it relies on declaration order
        // matching getValue(), as FREE at 0 and PREMIUM at 1 do.
        this.selectedServerList = ServerListEnum.values()[sharedPref.getInt("state:selectedServerList", 0)];
        this.ratingCounter = sharedPref.getInt("state:ratingCounter", 0);
    }
}
