/*
 * Launch screen that sets up the app's shared services, then either hands off to MainActivity or
 * tells the user the network is down. onCreate runs everything in order. DataStore and
 * APIConnection get the application context first, then analytics and ads start, and on API 26+
 * the notification channels are registered. Only when NetworkState reports online is MainActivity
 * started.
 */
package com.ellavo.theonevpn.view;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;

import com.ellavo.theonevpn.R;
import com.ellavo.theonevpn.component.APIConnection;
import com.ellavo.theonevpn.component.DataStore;
import com.ellavo.theonevpn.controller.AdsController;
import com.ellavo.theonevpn.controller.AnalyticsController;
import com.ellavo.theonevpn.util.NetworkState;

public class SplashActivity extends AppCompatActivity {

    private boolean firstHostFound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The application context outlives this activity, which finishes inside onCreate when the
        // device is online.
        DataStore.init(getApplicationContext());
        APIConnection.init(getApplicationContext());

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        AnalyticsController.initialize(getApplicationContext());
        AdsController.initialize(getApplicationContext());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannels();
        }

        if (NetworkState.isOnline(this)) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            // Finishing the splash keeps it off the back stack, so pressing back in MainActivity
            // does not return here.
            finish();
        } else {
            // Ask the user to make sure the network is available
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder
                    .setTitle(getString(R.string.network_error))
                    .setMessage(getString(R.string.network_error_message))
                    .setNegativeButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // After the dialog closes, onBackPressed leaves the splash screen, so
                            // the app does not go on without a network.
                            dialog.cancel();
                            onBackPressed();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    @TargetApi(26)
    private void createNotificationChannels() {
        // Create the NotificationChannels, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Three channels are created, from least to most intrusive: background at MIN, status at
        // LOW, and user requests at HIGH with vibration.
        int importance = NotificationManager.IMPORTANCE_MIN;
        String name = getString(R.string.channel_name_background);
        String description = getString(R.string.channel_description_background);
        // Channel IDs are fixed strings, and code that posts notifications has to use the same
        // IDs. Creating a channel whose ID already exists on a later launch does not reset the
        // user's settings for it.
        NotificationChannel mChannel = new NotificationChannel("openvpn_bg", name, importance);
        mChannel.setDescription(description);
        mChannel.enableLights(false);
        mChannel.setLightColor(Color.DKGRAY);
        mNotificationManager.createNotificationChannel(mChannel);

        name = getString(R.string.channel_name_status);
        importance = NotificationManager.IMPORTANCE_LOW;

        mChannel = new NotificationChannel("openvpn_newstat", name, importance);
        mChannel.setDescription(getString(R.string.channel_description_status));
        mChannel.enableLights(true);
        mChannel.setLightColor(Color.BLUE);
        mNotificationManager.createNotificationChannel(mChannel);

        name = getString(R.string.channel_name_userreq);
        importance = NotificationManager.IMPORTANCE_HIGH;
        mChannel = new NotificationChannel("openvpn_userreq", name, importance);
        mChannel.setDescription(getString(R.string.channel_description_userreq));
        mChannel.enableVibration(true);
        mChannel.setLightColor(Color.CYAN);
        mNotificationManager.createNotificationChannel(mChannel);
    }


}
