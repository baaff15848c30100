/*
 * Reports network changes to the one static listener and answers on demand whether an active
 * network is connected or connecting.
 */
package org.altaria.fibr.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.altaria.fibr.application.ApplicationController;

/**
 * Receives connectivity changes and answers whether the device is online now.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    // Set through ApplicationController.setConnectivityListener; null when nobody listens.
    public static ConnectivityReceiverListener connectivityReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no listener set, the broadcast is dropped; the state is read again through
        // isConnected rather than taken from the intent.
        if (connectivityReceiverListener != null) {
            connectivityReceiverListener.onNetworkConnectionChanged(isConnected());
        }
    }

    public static boolean isConnected() {
        // Takes the Context from ApplicationController's instance, so static code can call this
        // without one.
        ConnectivityManager connectivityManager = (ConnectivityManager) ApplicationController.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // No active network (null) counts as offline; a network that is still connecting counts as
        // online.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }
}
