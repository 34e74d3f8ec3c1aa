package com.ellavo.theonevpn.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ellavo.theonevpn.R;

/**
 * Fragment that shows only a static layout and holds no state or listeners.
 */
public class VipPurchaseFragment extends Fragment {

    /**
     * The system re-creates fragments through this no-argument constructor when restoring state.
     */
    public VipPurchaseFragment() {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of this fragment.
     * The parameters are not used.
     *
     * @return A new instance of fragment VipPurchaseFragment.
     */
    public static VipPurchaseFragment newInstance(String param1, String param2) {
        VipPurchaseFragment fragment = new VipPurchaseFragment();

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_vip_purchase, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
}
