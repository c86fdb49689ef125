/*
 * Watches the device's network state through a broadcast receiver and reports each change to one
 * optional listener. start seeds the last known network type and registers for Wi-Fi state,
 * supplicant connection and connectivity change broadcasts; stop unregisters, so each stop must
 * follow a start on the same context. The last known type and the last Wi-Fi and cellular connect
 * times are static, shared by all instances and updated on changes. Static helpers classify a
 * NetworkInfo and turn its type and subtype into a short label.
 */
package se.selmerex.revival.core;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import androidx.core.content.ContextCompat;
import android.telephony.TelephonyManager;

import java.util.Calendar;

public class NetworkConnection
{    
    private static String lastKnownType = "Unknown";
    private Context context = null;
    private static long lastConnectedCellular = 0;
    private static long lastConnectedWifi = 0;
    
    private OnNetworkConnectionEventListener networkConnectionEventListener = null;
    /**
     * Runs onNetworkChange for every matching broadcast; since no handler is passed to
     * registerReceiver, Android delivers these on the main thread.
     */
    private BroadcastReceiver networkStatusChange = new BroadcastReceiver()
    {
        public void onReceive( Context context, Intent intent )
        {
            onNetworkChange( intent );
        }
    };

    public NetworkConnection(Context context)
    {
        this.context = context;
    }

    public void start()
    {
        IntentFilter filter = new IntentFilter();
        // Seeding here makes getLastKnownNetworkType current before the first broadcast arrives.
        // With no active network it keeps its previous value, which starts as Unknown.
        NetworkInfo net = this.getActiveNetworkInfo();
        if( net!=null )
            setLastKnownNetworkType(networkTypeToString(net));
        filter.addAction("android.net.wifi.STATE_CHANGE");
        filter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        this.context.registerReceiver(networkStatusChange,filter);
    }

    public void stop()
    {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so calling stop twice, or before start, fails.
        this.context.unregisterReceiver(networkStatusChange);
    }

    public void setNetworkEventListener( OnNetworkConnectionEventListener onNetworkConnectionEventListener )
    {
        networkConnectionEventListener = onNetworkConnectionEventListener;
    }

    public NetworkInfo getActiveNetworkInfo()
    {        
        NetworkInfo activeNetwork = null;
        ConnectivityManager connMgr =
                (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if( connMgr!=null )
            activeNetwork = connMgr.getActiveNetworkInfo();
        return activeNetwork;
    }
    
    public boolean isRoaming()
    {
        // Without the READ_PHONE_STATE permission, or without a telephony service, roaming is
        // reported as false.
        if( ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.READ_PHONE_STATE)==PackageManager.PERMISSION_GRANTED )
        {
            TelephonyManager tm =
                    (TelephonyManager)context.getSystemService( Context.TELEPHONY_SERVICE );
            if( tm!=null )
                return tm.isNetworkRoaming();
        }
        return false;
    }
    
    /**
     * Times are Calendar milliseconds taken from the last connected change of that type; 0 means
     * none has been seen since the class loaded.
     */
    public static synchronized long getLastConnectedCellular()
    {
        return NetworkConnection.lastConnectedCellular;
    }
    
    public static synchronized long getLastConnectedWifi()
    {
        return NetworkConnection.lastConnectedWifi;
    }

    public static synchronized String getLastKnownNetworkType()
    {
        return NetworkConnection.lastKnownType;
    }

    private static synchronized void setLastKnownNetworkType( String type )
    {
        NetworkConnection.lastKnownType = type;
    }
    
    public static String networkTypeToString( NetworkInfo n )
    {
        return networkTypeToString(n.getType(), n.getSubtype());
    }
    
    public static boolean isCellular( NetworkInfo n )
    {
        return n.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isWifi( NetworkInfo n )
    {
        return n.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Wi-Fi and the listed mobile subtypes get names. Other mobile subtypes, such as
     * NETWORK_TYPE_LTE, give Cellular, and any other type, such as TYPE_ETHERNET, gives Unknown.
     */
    public static String networkTypeToString( int type, int subtype )
    {
        String networkName = null;
        if( type == ConnectivityManager.TYPE_WIFI )
            networkName = "Wifi";
        else if( type == ConnectivityManager.TYPE_MOBILE )
        {
            switch( subtype )
            {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    networkName = "Gprs";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    networkName = "Edge";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    networkName = "EVDO-0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    networkName = "EVDO-A";
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    networkName = "1xRTT";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkName = "Umts";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    networkName = "Cdma";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    networkName = "Hsdpa";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    networkName = "Hsupa";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    networkName = "Hspa";
                    break;
                default:
                    networkName = "Cellular";
            }
        }
        if( networkName==null )
            networkName = "Unknown";
        return networkName;
    }

    private void onNetworkChange(final Intent intent)
    {
        // The extra defaults to false, so broadcasts without it, like the Wi-Fi ones, count as
        // connected.
        boolean connected = !intent.getBooleanExtra(
                ConnectivityManager.EXTRA_NO_CONNECTIVITY,false);

        ConnectivityManager connMgr =
                (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connMgr.getActiveNetworkInfo();

        if( active!=null )
        {
            int type = active.getType();
            // Updated even when disconnected, so it reflects whichever network is currently
            // active.
            setLastKnownNetworkType(networkTypeToString(active));
            if( connected )
            {                      
                // Only connected events stamp a time, so the timestamps mark the latest connection
                // of each kind.
                if( type==ConnectivityManager.TYPE_MOBILE )
                {
                    lastConnectedCellular = Calendar.getInstance().getTimeInMillis();
                }
                else if( type==ConnectivityManager.TYPE_WIFI )
                {
                    lastConnectedWifi = Calendar.getInstance().getTimeInMillis();;
                }
            }
            if( networkConnectionEventListener!=null )
            {
                networkConnectionEventListener.onNetworkConnectionEvent( connected, active );
            }
        }
        else if( networkConnectionEventListener!=null )
        {
            // With no active network the listener gets false and null, and the last known type
            // keeps its old value.
            networkConnectionEventListener.onNetworkConnectionEvent( false, null );
        }
    }
}
