/*
 * Base for the app's activities. setContentView wraps each subclass layout inside a shared drawer
 * layout, turns on the action bar's up button unless useHomeButton returns false, and records the
 * screen size in pixels. The class also holds state for subclasses, including connectedServer, a
 * static server shared by all instances.
 */
package com.ellavo.theonevpn.view;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.ellavo.theonevpn.R;
import com.ellavo.theonevpn.model.Server;

public abstract class BaseActivity extends AppCompatActivity {
    static final int ADBLOCK_REQUEST = 10001;

    private DrawerLayout fullLayout;
    public static final String IAP_TAG = "IAP";

    int widthWindow;
    int heightWindow;

    boolean hideCurrentConnection = false;

    public static Server connectedServer = null;

    @Override
    public void setContentView(int layoutResID) {
        fullLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
        FrameLayout activityContainer = (FrameLayout) fullLayout.findViewById(R.id.activity_content);
        // The subclass layout is attached inside the activity_content frame, so its views remain
        // reachable through findViewById.
        getLayoutInflater().inflate(layoutResID, activityContainer, true);
        fullLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        super.setContentView(fullLayout);

        if(useHomeButton() && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        widthWindow = displayMetrics.widthPixels;
        heightWindow = displayMetrics.heightPixels;
    }

    /**
     * Subclasses return false to keep the up button hidden.
     */
    protected boolean useHomeButton() {
        return true;
    }
}
