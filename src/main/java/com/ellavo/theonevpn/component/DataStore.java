/*
 * One shared instance carries the state, gateway and purchase models. The constructor fills each
 * from the context, and persist writes each back, so changes made through shared reach storage
 * only when persist is called.
 */
package com.ellavo.theonevpn.component;

import android.content.Context;

import com.ellavo.theonevpn.model.GatewayModel;
import com.ellavo.theonevpn.model.PurchaseModel;
import com.ellavo.theonevpn.model.StateModel;

/**
 * Holds the app's models. init loads them from preferences once per process; persist saves them.
 */
public class DataStore {

    public static DataStore shared;

    public StateModel state = new StateModel();
    public GatewayModel gateway = new GatewayModel();
    public PurchaseModel purchase = new PurchaseModel();

    /**
     * Kept so that persist writes through the same context the models were loaded from.
     */
    private Context context;

    public static void init(Context context) {
        if (shared == null) {
            shared = new DataStore(context);
        }
    }

    public DataStore(Context context) {
        this.context = context;
        state.load(context);
        gateway.load(context);
        purchase.load(context);
    }

    public void persist() {
        state.persist(context);
        gateway.persist(context);
        purchase.persist(context);
    }
}
