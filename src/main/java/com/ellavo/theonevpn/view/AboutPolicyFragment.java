/*
 * Policy page pushed by the about menu that shows a title and renders HTML content in a WebView.
 * Its close and back buttons ask MainActivity to empty the fragment stack or to remove only this
 * page. On creation it hides the fragment beneath it, and it restores title and content from saved
 * state before using them.
 */
package com.ellavo.theonevpn.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.ellavo.theonevpn.R;

/**
 * Shows a title and an HTML body. Both are plain fields that the caller must assign before
 * showFragment; the saved instance state keeps them when the system recreates the fragment.
 */
public class AboutPolicyFragment extends Fragment {
    public String title;
    public String content;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_policy, container, false);
        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onViewCreated.
        outState.putString("title", title);
        outState.putString("content", content);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // A null bundle means a fresh show, so the fields assigned by the caller are kept.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title");
            content = savedInstanceState.getString("content");
        }
        final MainActivity activity = (MainActivity)getActivity();
        // Hides whichever fragment was on top when this one was shown.
        activity.hideLastFragment();

        ((Button)view.findViewById(R.id.button_close_about_menu)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.hideAllFragments();
                    }
                }
        );
        ((Button)view.findViewById(R.id.button_back_about_menu)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.hideFragment(AboutPolicyFragment.this);
                    }
                }
        );

        ((TextView) view.findViewById(R.id.text_about_policy_title)).setText(title);
        WebView webView = (WebView) view.findViewById(R.id.about_policy_webview);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Empty base and history URLs are given, and the HTML string is read as UTF-8, with
        // JavaScript enabled above.
        webView.loadDataWithBaseURL("", content, "text/html", "UTF-8", "");
    }
}
