/*
 * Builds the main menu overlay, whose buttons call back into the hosting MainActivity to close the
 * menu, open the about or server picker fragments, or send the user to the app's store page. The
 * rate path is static so that any Activity can start it. rateApp builds its intents through
 * rateIntentForUrl, trying the store app scheme first and a web URL second.
 */
package com.ellavo.theonevpn.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ellavo.theonevpn.R;

public class MainMenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_menu, container, false);
        // Renders the whole inflated tree into a hardware layer, as the server picker fragment
        // also does.
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity, and the final local lets each click
        // listener below use it.
        final MainActivity activity = (MainActivity) getActivity();
        activity.hideLastFragment();

        Button close = (Button) view.findViewById(R.id.button_close_main_menu);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.hideFragment(MainMenuFragment.this);
            }
        });

        Button about = (Button) view.findViewById(R.id.button_main_menu_about);
        about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(new AboutMenuFragment());
            }
        });

        Button rate = (Button) view.findViewById(R.id.button_main_menu_rate);
        rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rateApp(activity);
            }
        });

        Button serverList = (Button) view.findViewById(R.id.button_main_menu_server_list);
        serverList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showFragment(new SelectServerFragment());
            }
        });
    }

    //====================================================================================================
    // Rate
    //====================================================================================================

    public static void rateApp(Activity activity) {
        try
        {
            Intent rateIntent = rateIntentForUrl(activity, "market://details");
            activity.startActivity(rateIntent);
        }
        catch (ActivityNotFoundException e)
        {
            // Same id query on the web store page, so a browser can open it when the market scheme
            // has no handler.
            Intent rateIntent = rateIntentForUrl(activity, "https://play.google.com/store/apps/details");
            activity.startActivity(rateIntent);
        }
    }

    private static Intent rateIntentForUrl(Activity activity, String url)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, activity.getPackageName())));
        // With NO_HISTORY and MULTIPLE_TASK added below, the store page opens in its own task and
        // is not kept on the back stack once left, so leaving it returns to this app.
        int cacheFlags = Build.VERSION.SDK_INT >= 21 ? Intent.FLAG_ACTIVITY_NEW_DOCUMENT : Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        intent.addFlags(cacheFlags | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        return intent;
    }


}
