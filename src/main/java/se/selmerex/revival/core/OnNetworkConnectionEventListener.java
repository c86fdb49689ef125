/*
 * Callback NetworkConnection invokes with a connected flag and the active network, or null.
 */
package se.selmerex.revival.core;

import android.net.NetworkInfo;

interface OnNetworkConnectionEventListener {    
    void onNetworkConnectionEvent( boolean connected, NetworkInfo net );
}
