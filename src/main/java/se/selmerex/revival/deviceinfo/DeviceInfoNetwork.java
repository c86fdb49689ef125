/*
 * Represents one network type (mobile or any other) as a renderable node with "adapter", "data"
 * and "signalstrength" compound children whose leaves are filled from adapter info and from
 * ConnectivityManager state. Rendering reads a lazily cached AdapterInfo until freeAdapterInfo
 * drops it. The data counters are shared through two static DataLog snapshots, one for TYPE_MOBILE
 * and one for every other type. onLoggingInit sets the baseline, and each render while logging is
 * active reports the change since the previous reading and then moves the baseline forward.
 */
package se.selmerex.revival.deviceinfo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import se.selmerex.util.Util;

public class DeviceInfoNetwork extends DeviceInfoNode
{
    /**
     * Each status is a distinct bit, but renderNetworkStatus writes exactly one of them, or
     * NET_STATUS_UNKNOWN (0) when no matching NetworkInfo exists or its state is not mapped.
     */
    public static final int NET_STATUS_UNKNOWN         = 0x00;
    public static final int NET_STATUS_NONOPERATIONAL = 0x01;
    public static final int NET_STATUS_UNREACHABLE = 0x02;
    public static final int NET_STATUS_DISCONNECTED    = 0x04;
    public static final int NET_STATUS_CONNECTING      = 0x08;
    public static final int NET_STATUS_CONNECTED       = 0x10;
    public static final int NET_STATUS_OPERATIONAL     = 0x20;

    /**
     * Indices into nodeNames, so their order must match that array.
     */
    public static final int NODE_ADAPTER = 0;
    public static final int NODE_LINESTATUS = 1;
    public static final int NODE_CELLINFO = 2;
    public static final int NODE_SIGNALSTRENGTH = 3;
    public static final int NODE_DATA = 4;

    public static final int LEAF_NET_NETWORKSTATUS = 0;

    public static final int LEAF_SIGNAL_PERCENTAGE = 0;
    public static final int LEAF_SIGNAL_DBM = 1;

    /**
     * Indices into adpLeafNames; the leaf constants in each group must keep the order of their own
     * name array.
     */
    public static final int LEAF_ADP_MAC               = 0;
    public static final int LEAF_ADP_IPV4              = 1;
    public static final int LEAF_ADP_DNS1              = 2;
    public static final int LEAF_ADP_DNS2              = 3;
    public static final int LEAF_ADP_SUBNET            = 4;
    public static final int LEAF_ADP_GATEWAY           = 5;
    public static final int LEAF_ADP_DHCP              = 6;

    /**
     * Indices into dataLeafNames; LEAF_DATA_RECEIVED maps to the leaf name "recv", not "received".
     */
    public static final int LEAF_DATA_SENT           = 0;
    public static final int LEAF_DATA_RECEIVED        = 1;
    public static final int LEAF_DATA_FAILED       = 2;
    public static final int LEAF_DATA_CONNECTIONTIME   = 3;

    protected static final String[] nodeNames = new String[] { "adapter", "linestatus", "cellinfo", "signalstrength", "data" };

    // Network state
    protected static final String[] netLeafNames = new String[] { "networkstatus" };

    protected static final String[] signalLeafNames = new String[] { "percentage", "dbm" };

    private static final String[] adpLeafNames = new String[] { "mac", "ipv4", "dns1", "dns2", "subnet", "gateway", "dhcp" };

    private static final String[] dataLeafNames = new String[] { "sent", "recv", "failed", "connectiontime" };

    /**
     * Compared only against ConnectivityManager.TYPE_MOBILE; it picks the DataLog snapshot, the
     * adapter selector and the NetworkInfo to read.
     */
    private int networkType = 0;

    /**
     * Holds the last raw counter readings, used as the baseline that calculateTransceivedData
     * subtracts while logging.
     */
    private static class DataLog
    {
        public long tx = 0;
        public long rx = 0;
        public long err = 0;

        public void reset()
        {
            err = 0;
            rx = 0;
            tx = 0;
        }
    }

    /**
     * Selects which adapter counter calculateTransceivedData reads; these are not leaf indices.
     */
    public static final int DATA_LOG_TX                = 0;
    public static final int DATA_LOG_RX                = 1;
    public static final int DATA_LOG_ERR               = 2;

    /**
     * Static, so every instance of the same family reads and moves the same baseline; a render by
     * one mobile node changes the delta the next mobile node sees.
     */
    private static DataLog dataCellular = new DataLog(); 
    private  static DataLog dataWifi     = new DataLog();
 
    // internal state
    private ConnectivityManager connMgr = null;
    /**
     * Filled on first use by getAdapterInfo and kept until freeAdapterInfo, so successive renders
     * reuse the same object.
     */
    private DeviceInfo.AdapterInfo adapterInfo = null;

    public DeviceInfoNetwork(String nodeName, int networkType)
    {
        super(nodeName, DIN_FLAG_RENDERABLE);
        this.networkType = networkType; 
    }

    public int getNetworkType()
    {
        return networkType;
    }
    
    /**
     * The manager is cached once obtained. A null ctx falls back to the node's own context; if
     * neither exists, null is returned and the next call tries again.
     */
    protected ConnectivityManager getConnectivityManager(Context ctx)
    {
        if (connMgr == null)
        {
            if (ctx == null)
            {
                ctx = getContext();
            }

            if (ctx != null)
            {
                connMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            }
        }

        return connMgr;
    }

    
    /**
     * Resets the snapshot for this node's family, then takes a fresh baseline only when a "data"
     * child exists and it or a descendant is marked for logging. If no adapter is found, the
     * baseline stays zero, so the first logged value is the full counter. The adapter is fetched
     * directly, bypassing the cache.
     */
    @Override
    public void onLoggingInit()
    {
    //logging start on each Node must determine current byte counters
    //cellular and wifi each keep their own shared counter snapshot

        DataLog my_data;    
        
        DeviceInfoNode dataNode = (DeviceInfoNode) findNodeByPath(nodeNames[NODE_DATA]);
        if (dataNode != null)
        {
            if (networkType == ConnectivityManager.TYPE_MOBILE)
            {
                my_data = DeviceInfoNetwork.dataCellular;
            } else { 
                my_data = DeviceInfoNetwork.dataWifi;
            }
            my_data.reset();
                    
            if (dataNode != null)
            {
                if (dataNode.hasLogEntryInPath() || dataNode.findDeviceInfoNode(DIN_FLAG_LOGENTRY) != null)
                {
                    DeviceInfo.AdapterInfo adp = getAdapterInfoByType(networkType);
                    if (adp != null)
                    {
                        my_data.rx = adp.getBytesReceived();
                        my_data.tx = adp.getBytesSent();
                        my_data.err = adp.getPacketsFailed();
                    }
                }
            }
        }
    }

    /**
     * Without logging, returns the raw counter. With logging, returns the current counter minus
     * the stored one and stores the current counter. For example, with stored rx 1000, readings of
     * 1500 and then 1700 give 500 and then 200. A null adapter returns 0 and leaves the snapshot
     * untouched, as does an unknown dataType.
     */
    private long calculateTransceivedData(DeviceInfo.AdapterInfo adapter, boolean logging, int dataType, DataLog dlog)
    {
        long result = 0;

        if (adapter == null)
        {
            return result;
        }

        switch (dataType)
        {
            case DATA_LOG_RX:
                result = adapter.getBytesReceived();
                if (logging)
                {
                    long bytesReceived = result;
                    result -= dlog.rx;
                    dlog.rx = bytesReceived;
                    // A drop below the stored value yields a negative delta, so the new raw
                    // reading is reported instead: stored 1500 and current 300 gives 300.
                    if(result < 0) result = dlog.rx;
                }
                break;

            case DATA_LOG_TX:
                result = adapter.getBytesSent();
                if (logging)
                {
                    long bytesOut = result;
                    result -= dlog.tx;
                    dlog.tx = bytesOut;
                    // Same fallback as for rx: a negative delta reports the current raw counter.
                    if(result < 0) result =  dlog.tx;
                }
                break;

            case DATA_LOG_ERR:
                result = adapter.getPacketsFailed();
                if (logging)
                {
                    long packetsFailed = result;
                    result -= dlog.err;
                    dlog.err = packetsFailed;
                    // Same fallback for failed packets.
                    if(result < 0) result = dlog.err;
                }
                break;

            default:
                break;
        }

        return result;
    }

    /**
     * Builds a new DeviceInfo from the node context on every call and passes selector 1 for
     * TYPE_MOBILE and 2 for every other type. Returns null when the node has no context.
     */
    protected DeviceInfo.AdapterInfo getAdapterInfoByType(int type)
    {
        DeviceInfo DevInfo = null;

        // Get DeviceInfo object
        {
            Context ctx = getContext();
            if (ctx != null)
            {
                DevInfo = new DeviceInfo(ctx);
            }
        }

        if (DevInfo != null)
        {
            int match = 0;

            if (type == ConnectivityManager.TYPE_MOBILE)
            {
                match = 1;
            }
            else
            {
                match = 2;
            }

            return DevInfo.getAdapterInfo(match);

        }

        return null;
    }

    /**
     * A null lookup is not cached, so the next call tries again.
     */
    protected DeviceInfo.AdapterInfo getAdapterInfo()
    {
        if (adapterInfo == null)
        {
            adapterInfo = getAdapterInfoByType(networkType);
        }
        return adapterInfo;
    }

    /**
     * Dropping the cache makes the next render fetch adapter info afresh.
     */
    protected void freeAdapterInfo()
    {
        if (adapterInfo != null)
        {
            adapterInfo = null;
        }
    }

    /**
     * Creates the "adapter" compound child with one leaf per adpLeafNames entry, passing
     * nextNodePath to every leaf.
     */
    protected void buildAdapterInfo(String nextNodePath)
    {
        CompoundNode adpNode = null;
        adpNode = buildCompoundNode(nodeNames[NODE_ADAPTER]);

        adpNode.buildDeviceInfoLeaf(nextNodePath, adpLeafNames[LEAF_ADP_MAC]);
        adpNode.buildDeviceInfoLeaf(nextNodePath, adpLeafNames[LEAF_ADP_IPV4]);
        adpNode.buildDeviceInfoLeaf(nextNodePath, adpLeafNames[LEAF_ADP_DNS1]);
        adpNode.buildDeviceInfoLeaf(nextNodePath, adpLeafNames[LEAF_ADP_DNS2]);
        adpNode.buildDeviceInfoLeaf(nextNodePath, adpLeafNames[LEAF_ADP_SUBNET]);
        adpNode.buildDeviceInfoLeaf(nextNodePath, adpLeafNames[LEAF_ADP_GATEWAY]);
        adpNode.buildDeviceInfoLeaf(nextNodePath, adpLeafNames[LEAF_ADP_DHCP]);
    }

    /**
     * Creates the "data" child with sent, recv, failed and connectiontime leaves, which renderData
     * fills.
     */
    protected void buildDataInfo(String nextNodePath)
    {
        CompoundNode mbDataNode = null;
        mbDataNode = buildCompoundNode(nodeNames[NODE_DATA]);

        mbDataNode.buildDeviceInfoLeaf(nextNodePath, dataLeafNames[LEAF_DATA_SENT]);
        mbDataNode.buildDeviceInfoLeaf(nextNodePath, dataLeafNames[LEAF_DATA_RECEIVED]);
        mbDataNode.buildDeviceInfoLeaf(nextNodePath, dataLeafNames[LEAF_DATA_FAILED]);
        mbDataNode.buildDeviceInfoLeaf(nextNodePath, dataLeafNames[LEAF_DATA_CONNECTIONTIME]);
    }

    /**
     * Creates the "signalstrength" child with percentage and dbm leaves.
     */
    protected void buildSignalStrengthInfo(String nextNodePath)
    {
        CompoundNode sigNode = null;
        sigNode = buildCompoundNode(nodeNames[NODE_SIGNALSTRENGTH]);

        sigNode.buildDeviceInfoLeaf(nextNodePath, signalLeafNames[LEAF_SIGNAL_PERCENTAGE]);
        sigNode.buildDeviceInfoLeaf(nextNodePath, signalLeafNames[LEAF_SIGNAL_DBM]);
    }

    /**
     * Writes one status value into the "networkstatus" leaf of this node; nothing happens if that
     * leaf is absent.
     */
    protected void renderNetworkStatus()
    {
        DeviceInfoLeaf leaf = null;

        leaf = getDeviceInfoLeaf(netLeafNames[LEAF_NET_NETWORKSTATUS]);
        if (leaf != null)
        {
            int netState = DeviceInfoNetwork.NET_STATUS_UNKNOWN;
            NetworkInfo nwkInfo = null;

            nwkInfo = getNetworkInfoByType(networkType); 
            if (nwkInfo != null)
            {
                // OBTAINING_IPADDR and AUTHENTICATING count only as connected; only CONNECTED
                // counts as operational. Any other state, such as SUSPENDED, leaves UNKNOWN.
                switch (nwkInfo.getDetailedState())
                {
                    case OBTAINING_IPADDR:
                    case AUTHENTICATING:
                        netState = DeviceInfoNetwork.NET_STATUS_CONNECTED;
                        break;

                    case CONNECTED:
                        netState = DeviceInfoNetwork.NET_STATUS_OPERATIONAL;
                        break;

                    case IDLE:
                        netState = DeviceInfoNetwork.NET_STATUS_NONOPERATIONAL;
                        break;

                    case CONNECTING:
                        netState = DeviceInfoNetwork.NET_STATUS_CONNECTING;
                        break;

                    case FAILED:
                        netState = DeviceInfoNetwork.NET_STATUS_UNREACHABLE;
                        break;
                    case DISCONNECTED:
                        netState = DeviceInfoNetwork.NET_STATUS_DISCONNECTED;
                        break;

                    default:
                        break;
                }
            }

            leaf.setValue(netState);
        }

    }

    /**
     * Copies each adapter field into its leaf when that leaf exists; absent leaves are skipped.
     * Nothing is written if either the adapter info or the "adapter" node is missing.
     */
    protected void renderAdapter()
    {
        DeviceInfo.AdapterInfo adp = getAdapterInfo();
        if (adp != null)
        {
            DeviceInfoNode adpNode = getDeviceInfoNode(nodeNames[NODE_ADAPTER]);

            if (adpNode != null)
            {
                DeviceInfoLeaf leaf = null;
                leaf = adpNode.getDeviceInfoLeaf(adpLeafNames[LEAF_ADP_MAC]);
                if (leaf != null)
                {
                    leaf.setValue(adp.getMacAddress());
                }

                leaf = adpNode.getDeviceInfoLeaf(adpLeafNames[LEAF_ADP_IPV4]);
                if (leaf != null)
                {
                    leaf.setValue(adp.GetIpAddress());
                }

                leaf = adpNode.getDeviceInfoLeaf(adpLeafNames[LEAF_ADP_DNS1]);
                if (leaf != null)
                {
                    leaf.setValue(adp.getDns1());
                }

                leaf = adpNode.getDeviceInfoLeaf(adpLeafNames[LEAF_ADP_DNS2]);
                if (leaf != null)
                {
                    leaf.setValue(adp.getDns2());
                }

                leaf = adpNode.getDeviceInfoLeaf(adpLeafNames[LEAF_ADP_SUBNET]);
                if (leaf != null)
                {
                    leaf.setValue(adp.getSubnetMask());
                }

                leaf = adpNode.getDeviceInfoLeaf(adpLeafNames[LEAF_ADP_GATEWAY]);
                if (leaf != null)
                {
                    leaf.setValue(adp.getGateway());
                }

                leaf = adpNode.getDeviceInfoLeaf(adpLeafNames[LEAF_ADP_DHCP]);
                if (leaf != null)
                {
                    leaf.setValue(adp.getDhcp());
                }

            }

        }
    }

    /**
     * Logging state decides whether raw counters or deltas are written. The sent, recv and failed
     * leaves each advance only their own snapshot field, so a leaf that is absent keeps its
     * baseline unchanged.
     */
    protected void renderData()
    {
        DeviceInfo.AdapterInfo adp = getAdapterInfo();
        if (adp != null)
        {
            DeviceInfoNode mobileDataNode = getDeviceInfoNode(nodeNames[NODE_DATA]);
            if (mobileDataNode != null)
            {
                DeviceInfoLeaf leaf = null;

                boolean Logging = isLoggingStarted();
                DataLog dlog;

                if (networkType == ConnectivityManager.TYPE_MOBILE)
                {
                    dlog = DeviceInfoNetwork.dataCellular;
                } else {
                    dlog = DeviceInfoNetwork.dataWifi;
                }
                
                leaf = mobileDataNode.getDeviceInfoLeaf(dataLeafNames[LEAF_DATA_SENT]);
                if (leaf != null)
                {
                    long tx = calculateTransceivedData(adp, Logging, DATA_LOG_TX, dlog);
                    leaf.setValue(tx);
                }

                leaf = mobileDataNode.getDeviceInfoLeaf(dataLeafNames[LEAF_DATA_RECEIVED]);
                if (leaf != null)
                {
                    long rx = calculateTransceivedData(adp, Logging, DATA_LOG_RX, dlog);
                    leaf.setValue(rx);
                }

                leaf = mobileDataNode.getDeviceInfoLeaf(dataLeafNames[LEAF_DATA_FAILED]);
                if (leaf != null)
                {

                    long fail = calculateTransceivedData(adp, Logging, DATA_LOG_ERR, dlog);
                    leaf.setValue(fail);
                }

                leaf = mobileDataNode.getDeviceInfoLeaf(dataLeafNames[LEAF_DATA_CONNECTIONTIME]);
                if (leaf != null)
                {
                    // Connection time ignores logging and is always the adapter's last-connected
                    // time, converted from Unix time to Windows file time.
                    leaf.setValue(Util.unixTimeToWindowsFileTime(adp.getLastConnected()));
                }

            }
        }
    }

    /**
     * Returns the first NetworkInfo whose type equals the argument, or null if none matches.
     */
    protected NetworkInfo getNetworkInfoByType(int type)
    {
        ConnectivityManager connMgr = getConnectivityManager(null);

        NetworkInfo[] nwInfo = connMgr.getAllNetworkInfo();
        for (final NetworkInfo nwi : nwInfo)
        {
            if (nwi.getType() == type)
            {
                return nwi;
            }
        }

        return null;
    }

}
