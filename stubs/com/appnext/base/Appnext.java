// Stand-in for the Appnext ad SDK, which no reachable registry serves: it shows no real ad.
package com.appnext.base;

import android.content.Context;
import android.util.Log;

public class Appnext {

    public static void init(Context context) {
        Log.i("Appnext", "init");
    }
}
