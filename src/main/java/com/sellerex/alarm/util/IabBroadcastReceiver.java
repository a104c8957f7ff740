/*
 * Forwards every broadcast it receives to one listener, ignoring the intent's contents. The
 * listener is fixed at construction; if it is null, nothing happens.
 */
package com.sellerex.alarm.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes the store's purchases-updated broadcast on to its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    private final IabBroadcastListener listener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) listener.receivedBroadcast();
    }

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }
}
