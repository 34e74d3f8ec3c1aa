/*
 * About menu shown on MainActivity's fragment stack. Its buttons close every stacked fragment, go
 * back by removing only this one, or push an AboutPolicyFragment with the privacy policy or the
 * terms read from assets, and a text view shows the app's version name. It casts getActivity to
 * MainActivity. It relies on showFragment recording the fragment beneath before this view is
 * created, so that hideLastFragment can hide that fragment.
 */
package com.ellavo.theonevpn.view;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ellavo.theonevpn.R;
import com.ellavo.theonevpn.util.Utils;

public class AboutMenuFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_menu, container, false);
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final MainActivity activity = (MainActivity)getActivity();
        // Hides the fragment that was on top when this one was shown, so only this menu is
        // visible; hideFragment or the back key makes it visible again.
        activity.hideLastFragment();

        ((Button)view.findViewById(R.id.button_close_about_menu)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Close empties the whole stack in one transaction, returning to the main
                        // screen.
                        activity.hideAllFragments();
                    }
                });
        ((Button)view.findViewById(R.id.button_back_about_menu)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.hideFragment(AboutMenuFragment.this);
                    }
                });

        ((Button)view.findViewById(R.id.button_about_menu_privacy_policy))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AboutPolicyFragment fragment = new AboutPolicyFragment();
                        fragment.title = activity.getResources().getString(R.string.privacy_policy);
                        // Title and content are assigned before showFragment because
                        // AboutPolicyFragment reads them when its view is created; a missing asset
                        // yields empty content.
                        fragment.content = Utils.readTextFromAsset(
                                activity.getAssets(), "privacy_policy.html");
                        activity.showFragment(fragment);
                    }
                });

        ((Button)view.findViewById(R.id.button_about_menu_tos)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AboutPolicyFragment fragment = new AboutPolicyFragment();
                        fragment.title = activity.getResources().getString(R.string.term_of_service);
                        fragment.content = Utils.readTextFromAsset(
                                activity.getAssets(), "terms_and_conditions.html");
                        activity.showFragment(fragment);
                    }
                });

        // Stays empty if the package lookup throws NameNotFoundException.
        String versionString = "";
        try {
            PackageInfo packageInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0);
            versionString = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        ((TextView)view.findViewById(R.id.about_text_version)).setText(versionString);
    }
}
