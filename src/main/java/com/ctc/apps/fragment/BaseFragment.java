/*
 * Base fragment that receives broadcasts for as long as it exists. A subclass returns a filter
 * from getIntentFilter and handles the matching intents in onReceive. The receiver is registered
 * on the hosting activity in onCreate and unregistered in onDestroy.
 */
package com.ctc.apps.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 页面基类：片段存在期间接收getIntentFilter给出的广播，并交给onReceive
 */
public class BaseFragment extends Fragment {
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BaseFragment.this.onReceive(context, intent);
        }
    };
    /**
     * Records whether onCreate registered the receiver, so onDestroy unregisters only in that
     * case; unregistering a receiver that was never registered throws.
     */
    private boolean registered;

    public IntentFilter getIntentFilter() {
        return null;
    }

    protected void onReceive(Context context, Intent intent) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The filter is asked for only once. A null filter means no receiver is registered.
        IntentFilter filter = getIntentFilter();
        if (filter != null) {
            getActivity().registerReceiver(receiver, filter);
            registered = true;
        }
    }

    @Override
    public void onDestroy() {
        if (registered) {
            getActivity().unregisterReceiver(receiver);
            registered = false;
        }
        super.onDestroy();
    }
}
