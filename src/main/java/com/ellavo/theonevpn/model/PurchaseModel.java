/*
 * Saves the premium token and its expiry times to the "purchase" preferences file and reads them
 * back; receiptData is neither saved nor loaded, so it lasts only in memory.
 */
package com.ellavo.theonevpn.model;

import android.content.Context;
import android.content.SharedPreferences;

public class PurchaseModel {
    public String premiumToken = null;
    public String receiptData;
    public long premiumTokenExpiresAt = 0;
    public long premiumExpiredAt = 0;


    public void persist(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("purchase", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("premiumToken", premiumToken);
        editor.putLong("premiumTokenExpiresAt", premiumTokenExpiresAt);
        editor.putLong("premiumExpiredAt", premiumExpiredAt);
        editor.commit();
    }

    public void load(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("purchase", Context.MODE_PRIVATE);
        // Missing values load as a null token and zero times, the same as the field defaults.
        this.premiumToken = sharedPref.getString("premiumToken", null);
        this.premiumTokenExpiresAt = sharedPref.getLong("premiumTokenExpiresAt", 0);
        this.premiumExpiredAt = sharedPref.getLong("premiumExpiredAt", 0);
    }
}
