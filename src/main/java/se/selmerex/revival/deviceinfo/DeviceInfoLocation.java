/*
 * Publishes the device's position under a "location" node, with a "gps" subtree for the last known
 * fix and a "cell" subtree for the serving cell and operator codes. build creates only the
 * subtrees that the requested path selects, and render later fills whichever leaves exist from
 * LocationManager and TelephonyManager. Each subtree is guarded by its own runtime permission
 * check, so a denied permission leaves that subtree's leaves unset while render still returns
 * true.
 */
package se.selmerex.revival.deviceinfo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import androidx.core.content.ContextCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import se.selmerex.util.Util;

public class DeviceInfoLocation extends DeviceInfoNode
{
    /**
     * State values are separate bits that render ORs together, so one reported state can carry two
     * flags at once.
     */
    public static final int GPS_STATE_UNKNOWN = 0x00;
    public static final int GPS_STATE_UNAVAILABLE = 0x01;
    public static final int GPS_STATE_TURNEDOFF = 0x02;
    public static final int GPS_STATE_TURNEDON = 0x04;
    public static final int GPS_STATE_HASFIX = 0x08;
    public static final int GPS_STATE_CACHEDDATA = 0x10;

    public static final int NODE_GPS = 0;
    public static final int NODE_CELL = 1;

    public static final int LEAF_GPS_LATITUDE = 0;
    public static final int LEAF_GPS_LONGITUDE = 1;
    public static final int LEAF_GPS_STATE = 2;
    public static final int LEAF_GPS_FIXTIME = 3;

    public static final int LEAF_CELL_CELLID = 0;
    public static final int LEAF_CELL_AREACODE = 1;
    public static final int LEAF_CELL_COUNTRYCODE = 2;
    public static final int LEAF_CELL_NETWORKCODE = 3;

    /**
     * These arrays are indexed by the NODE_ and LEAF_ constants above, so an entry's position has
     * to match its constant.
     */
    public static final String[] nodeNames = new String[] { "gps", "cell" };
    public static final String[] gpsLeafNames = new String[] { "latitude", "longitude", "state", "fixtime" };
    public static final String[] cellLeafNames = new String[] { "cellid", "areacode", "countrycode", "networkcode" };

    public DeviceInfoLocation()
    {
        super(getNodeName(), DIN_FLAG_RENDERABLE);
    }

    public static String getNodeName()
    {
        return "location";
    }

    /**
     * Each subtree is added only when queryIncludeNode accepts its name for rootNode, so a path
     * naming just "gps" builds no cell leaves. Always returns true.
     */
    @Override
    public boolean build(String rootNode)
    {

        // Both subtrees receive the same remaining path so their leaf builders can filter further
        // below the subtree name.
        String nextNodePath = stripRootNodeFromPath(rootNode);

        if (queryIncludeNode(rootNode, nodeNames[NODE_GPS]))
        {
            buildGpsInfo(nextNodePath);
        }

        if (queryIncludeNode(rootNode, nodeNames[NODE_CELL]))
        {
            buildCellInfo(nextNodePath);
        }

        return true;
    }

    /**
     * Fills the leaves that build created. Leaves that were not built are skipped because every
     * lookup is null-checked.
     */
    @Override
    public boolean render()
    {
        Context context = null;
        DeviceInfoNode node = null;

        context = getContext();
        // Without a context no system service can be reached, so nothing is written and false is
        // returned.
        if (context == null)
        {
            return false;
        }

        // GPS
        node = getDeviceInfoNode(nodeNames[NODE_GPS]);
        if (node != null)
        {
            // Without fine location permission no GPS leaf is written, the state leaf included.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            {
                LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location loc = null;

                if (locMgr != null)
                {
                    // The GPS provider's last fix is preferred, and the network provider's is used
                    // only when GPS has none, so latitude and longitude may come from the network.
                    loc = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (loc == null)
                    {
                        loc = locMgr.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    }
                    if (loc != null)
                    {
                        DeviceInfoLeaf leaf = null;
                        leaf = node.getDeviceInfoLeaf(gpsLeafNames[LEAF_GPS_LATITUDE]);
                        if (leaf != null)
                        {
                            leaf.setValue(String.valueOf(loc.getLatitude()));
                        }

                        leaf = node.getDeviceInfoLeaf(gpsLeafNames[LEAF_GPS_LONGITUDE]);
                        if (leaf != null)
                        {
                            leaf.setValue(String.valueOf(loc.getLongitude()));
                        }

                        leaf = node.getDeviceInfoLeaf(gpsLeafNames[LEAF_GPS_FIXTIME]);
                        if (leaf != null)
                        {
                            // Location.getTime is milliseconds since the Unix epoch, and it is
                            // stored after conversion by Util.unixTimeToWindowsFileTime.
                            leaf.setValue(Util.unixTimeToWindowsFileTime(loc.getTime()));
                        }
                    }
                }

                // The state leaf is written even when no location was found, so a reader can tell
                // a disabled provider from a missing fix.
                DeviceInfoLeaf leaf = null;
                leaf = node.getDeviceInfoLeaf(gpsLeafNames[LEAF_GPS_STATE]);
                if (leaf != null)
                {
                    // Example: GPS enabled with a location gives 0x04|0x08 = 12. GPS disabled but
                    // a network location present gives 0x02|0x10 = 18. A network-only fix also
                    // counts as HASFIX when GPS is enabled.
                    int state = GPS_STATE_UNKNOWN;

                    if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER))
                    {
                        state |= GPS_STATE_TURNEDON;
                        if (loc != null)
                        {
                            state |= GPS_STATE_HASFIX;
                        }
                    }
                    else
                    {
                        state |= GPS_STATE_TURNEDOFF;
                        if (loc != null)
                        {
                            state |= GPS_STATE_CACHEDDATA;
                        }
                    }

                    leaf.setValue(state);
                }
            }

        }

        // Cell location
        node = getDeviceInfoNode(nodeNames[NODE_CELL]);
        if (node != null)
        {
            // Phone-state permission gates the whole cell subtree. Coarse location permission
            // gates only the cell id and area code, and the operator codes below are still read
            // without it.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                TelephonyManager TM = null;
                TM = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    // Asks the platform to refresh cell location before getCellLocation is read.
                    CellLocation.requestLocationUpdate();

                    int phoneType = 0;
                    phoneType = TM.getPhoneType();

                    // Only GSM phones fill cellid and areacode, and every other phone type leaves
                    // those two leaves untouched.
                    switch (phoneType)
                    {
                        case TelephonyManager.PHONE_TYPE_GSM:
                            {
                                GsmCellLocation GsmCell = (GsmCellLocation) TM.getCellLocation();
                                if (GsmCell != null)
                                {
                                    DeviceInfoLeaf leaf = null;
                                    leaf = node.getDeviceInfoLeaf(cellLeafNames[LEAF_CELL_CELLID]);
                                    if (leaf != null)
                                    {
                                        leaf.setValue(GsmCell.getCid());
                                    }

                                    leaf = node.getDeviceInfoLeaf(cellLeafNames[LEAF_CELL_AREACODE]);
                                    if (leaf != null)
                                    {
                                        // The area code is masked to its low 16 bits, so -1
                                        // (unknown) is stored as 65535.
                                        leaf.setValue(GsmCell.getLac() & 0xffff);
                                    }
                                }
                            }
                            break;

                        case TelephonyManager.PHONE_TYPE_NONE:
                        case TelephonyManager.PHONE_TYPE_CDMA:
                        case TelephonyManager.PHONE_TYPE_SIP:
                        default:
                            break;
                    }
                }

                // getNetworkOperator returns the country code's three digits followed by the
                // network code. For example, "12345" gives country 123 and network 45, and "12301"
                // gives network 1 because parseInt drops the leading zero.
                String mobileNetCodeCountryCode = TM.getNetworkOperator();
                if (mobileNetCodeCountryCode != null && mobileNetCodeCountryCode.length() > 0)
                {
                    try
                    {
                        DeviceInfoLeaf leaf = null;
                        leaf = node.getDeviceInfoLeaf(cellLeafNames[LEAF_CELL_COUNTRYCODE]);
                        if (leaf != null)
                        {
                            leaf.setValue(Integer.parseInt(mobileNetCodeCountryCode.substring(0, 3)));
                        }

                        leaf = node.getDeviceInfoLeaf(cellLeafNames[LEAF_CELL_NETWORKCODE]);
                        if (leaf != null)
                        {
                            leaf.setValue(Integer.parseInt(mobileNetCodeCountryCode.substring(3)));
                        }
                    }
                    catch (NumberFormatException ex)
                    {
                        ex.printStackTrace();
                    }
                }

            }
        }

        // Returns true even when permissions blocked every leaf.
        return true;
    }

    /**
     * Creates the "gps" compound node and offers it all four leaf names with the remaining path,
     * leaving buildDeviceInfoLeaf to decide which of them exist.
     */
    private void buildGpsInfo(String nextNodePath)
    {
        CompoundNode GpsNode = null;
        GpsNode = buildCompoundNode(nodeNames[NODE_GPS]);

        GpsNode.buildDeviceInfoLeaf(nextNodePath, gpsLeafNames[LEAF_GPS_LATITUDE]);
        GpsNode.buildDeviceInfoLeaf(nextNodePath, gpsLeafNames[LEAF_GPS_LONGITUDE]);
        GpsNode.buildDeviceInfoLeaf(nextNodePath, gpsLeafNames[LEAF_GPS_STATE]);
        GpsNode.buildDeviceInfoLeaf(nextNodePath, gpsLeafNames[LEAF_GPS_FIXTIME]);
    }

    /**
     * Same pattern as buildGpsInfo for the "cell" compound node and its four leaves.
     */
    private void buildCellInfo(String nextNodePath)
    {
        CompoundNode CellNode = null;
        CellNode = buildCompoundNode(nodeNames[NODE_CELL]);

        CellNode.buildDeviceInfoLeaf(nextNodePath, cellLeafNames[LEAF_CELL_CELLID]);
        CellNode.buildDeviceInfoLeaf(nextNodePath, cellLeafNames[LEAF_CELL_AREACODE]);
        CellNode.buildDeviceInfoLeaf(nextNodePath, cellLeafNames[LEAF_CELL_COUNTRYCODE]);
        CellNode.buildDeviceInfoLeaf(nextNodePath, cellLeafNames[LEAF_CELL_NETWORKCODE]);
    }

}
