package com.ellavo.theonevpn;

import java.util.HashMap;
import java.util.Map;

public class Config {

    // The ad stand-in in stubs/ takes any id; a real unit id is not part of this build
    public static final String INTERSTITIAL_ADUNIT_ID = "interstitial";

    // Successful connections before the user is asked to rate the app
    public static final int RatingCounterMax = 3;

    // Region codes as the gateway API names them
    public static final Map<String, Integer> regionNamesId = new HashMap<>();
    public static final Map<String, Integer> regionFlagImagesId = new HashMap<>();

    static {
        regionNamesId.put("us", R.string.region_us);
        regionNamesId.put("de", R.string.region_de);
        regionNamesId.put("jp", R.string.region_jp);
        regionNamesId.put("gb", R.string.region_gb);

        regionFlagImagesId.put("us", R.drawable.flag_us);
        regionFlagImagesId.put("de", R.drawable.flag_de);
        regionFlagImagesId.put("jp", R.drawable.flag_jp);
        regionFlagImagesId.put("gb", R.drawable.flag_gb);
    }

    // Indexed by SelectServerListAdapter.getLatencyLevel, 1 (slow) to 4 (fast)
    public static final int[] latencyIconsId = {
            0,
            R.drawable.latency_1,
            R.drawable.latency_2,
            R.drawable.latency_3,
            R.drawable.latency_4
    };
}
