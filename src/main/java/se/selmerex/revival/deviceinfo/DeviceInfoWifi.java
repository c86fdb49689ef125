package se.selmerex.revival.deviceinfo;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.BitSet;
import java.util.List;

/**
* The device info node Wifi represents information about the network
 * capabilities of the local machine using a wireless data Wi-Fi
	* network connection.
 * <p>
 * A device info node Wifi has the following four leaf nodes:
 * <blockquote><pre>
 * SSID                                              0
 * Mode                                              1
 * Security                                          2
 * Encryption                                        3
 * </pre></blockquote>
 * <p>
 * The values for mode are as follows:
 * <p><blockquote><pre>
 *     UNKNOWN = 0;
 *     INFRASTRUCTURE = 1;
 *     ADHOC = 2;
 *     AUTOMATIC = 4;
 * </pre></blockquote><p>
 * The values for security are as follows:
 * <p><blockquote><pre>
 *     UNKNOWN = 0;
 *     OPEN = 1;
 *     SHARED = 2;
 *     WPA = 4;
 *     WPAPSK = 8;
 *     WPA2 = 16;
 *     WPA2_PSK = 32;
 * </pre></blockquote><p>
 * The values for encryption are as follows:
 * <p><blockquote><pre>
 *     UNKNOWN = 0;
 *     WEP = 1;
 *     TKIP = 2;
 *     AES = 4;
 * </pre></blockquote><p>
 */

@SuppressWarnings("unused")
public class DeviceInfoWifi extends DeviceInfoNetwork {

    public static final int WIFI_MODE_UNKNOWN = 0;
    public static final int WIFI_MODE_INFRASTRUCTURE = 1;
    public static final int WIFI_MODE_ADHOC = 2;
    public static final int WIFI_MODE_AUTOMATIC = 4;
    public static final int WIFI_AUTH_UNKNOWN = 0;
    public static final int WIFI_AUTH_OPEN = 1;
    public static final int WIFI_AUTH_SHARED = 2;
    public static final int WIFI_AUTH_WPA = 4;
    public static final int WIFI_AUTH_WPAPSK = 8;
    public static final int WIFI_AUTH_WPA2 = 16;
    public static final int WIFI_AUTH_WPA2_PSK = 32;
    public static final int WIFI_ENC_UNKNOWN = 0;
    public static final int WIFI_ENC_WEP = 1;
    public static final int WIFI_ENC_TKIP = 2;
    public static final int WIFI_ENC_AES = 4;
	/**
	 * Index of the SSID leaf node.
	 */

	public static final int LEAF_WIFI_SSID = 0;

	/**
	 * Index of the Mode leaf node.
	 */

	public static final int LEAF_WIFI_MODE = 1;

	/**
	 * Index of the Security leaf node.
	 */

	public static final int LEAF_WIFI_SECURITY = 2;

	/**
	 * Index of the Encryption leaf node.
	 */

	public static final int LEAF_WIFI_ENCRYPTION = 3;

	/**
	 * The order must match the LEAF_WIFI_* indices, which are used to look up these names.
	 */
	private static final String[] wifiLeafNames = {
		"ssid",
		"mode",
		"security",
		"encryption"
		};
	
	public DeviceInfoWifi() {
		super(getNodeName(), 1);
	}

	/**
	 * Returns the name of this node
	 * <p>
	 * <dl compact>
	 *   <dt><em>PORTABILITY:</em></dt>
	 *   <dd>The name returned is always the same for all platforms. However, some platform specific
	 *       implementations may implement RevivalClient, but not provide their own device info tree component.
	 *       In some cases, a device info tree component may be not implemented at all.</dd>
	 * </dl>
	 *
	 * @return a String instance representing the name of this node. This return value is a constant, an is never <code>null</code>.
	 */

	public static String getNodeName() {
		return "wifi";
	}

	/**
	 * Reimplementation of the abstract build method of <code>DeviceInfoNetwork</code>. This implementation also
 * builds the network adapter branch which is specific for a wireless Wi-Fi connection.
	 *
	 * @param nodePath the abstract path leading to the node to build.
     * @return always <code>true</code>.
	 */
    @Override
    public boolean build(String nodePath) {
        // The leaves of this node use the full path, while sub-branches are built from the path
        // with this node's root removed.
        String nextNodePath = stripRootNodeFromPath(nodePath);

        // The network status leaf comes from the base class's name table and sits beside the Wi-Fi
        // leaves.
        buildDeviceInfoLeaf(nodePath, netLeafNames[LEAF_NET_NETWORKSTATUS]);

        buildDeviceInfoLeaf(nodePath, wifiLeafNames[LEAF_WIFI_SSID]);
        buildDeviceInfoLeaf(nodePath, wifiLeafNames[LEAF_WIFI_MODE]);
        buildDeviceInfoLeaf(nodePath, wifiLeafNames[LEAF_WIFI_SECURITY]);
        buildDeviceInfoLeaf(nodePath, wifiLeafNames[LEAF_WIFI_ENCRYPTION]);

        // Each sub-branch is built only when the path asks for it. Render must tolerate missing
        // sub-nodes.
        if (queryIncludeNode(nodePath, nodeNames[NODE_ADAPTER]))
            buildAdapterInfo(nextNodePath);

        if (queryIncludeNode(nodePath, nodeNames[NODE_SIGNALSTRENGTH]))
            buildSignalStrengthInfo(nextNodePath);

        if (queryIncludeNode(nodePath, nodeNames[NODE_DATA]))
            buildDataInfo(nextNodePath);

        return true;
    }

	/**
	 * Reimplementation of the abstract render method of <code>DeviceInfoNetwork</code>. This implementation also
 * renders the values of
 * the network adapter branch which is specific for a wireless Wi-Fi connection.
	 *
	 * @return <code>true</code> if the Wi-Fi service is available and the values were rendered, or <code>false</code> if not.
	 */
    
	@Override
	public boolean render() {

        boolean rendered = false;
        Context context = getContext();
        if (context != null) {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiMgr != null) {
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                // This is the configured network whose status is CURRENT, or null. With null,
                // security and encryption render as UNKNOWN (0).
                WifiConfiguration activeConfig = findActiveWifiConfiguration(wifiMgr);

                renderNetworkStatus();
                DeviceInfoLeaf leaf = getDeviceInfoLeaf(wifiLeafNames[LEAF_WIFI_SSID]);
                if (leaf != null && wifiInfo != null) {
                    // On Android the SSID is reported in double quotes when it decodes as UTF-8.
                    leaf.setValue(wifiInfo.getSSID());
                }

                leaf = getDeviceInfoLeaf(wifiLeafNames[LEAF_WIFI_MODE]);
                if (leaf != null)
                    // Mode is always reported as infrastructure
                    leaf.setValue(WIFI_MODE_INFRASTRUCTURE);

                leaf = getDeviceInfoLeaf(wifiLeafNames[LEAF_WIFI_SECURITY]);
                if (leaf != null) {
                    int security = WIFI_AUTH_UNKNOWN;
                    if (activeConfig != null) {
                        BitSet bitset = activeConfig.allowedAuthAlgorithms;
                        // Check order matters. OPEN wins over SHARED, and any WPA key management
                        // then overrides both. For example, WPA_PSK with RSN gives 32 even if the
                        // OPEN bit is set.
                        if (bitset.get(WifiConfiguration.AuthAlgorithm.OPEN))
                            security = WIFI_AUTH_OPEN;
                        else if (bitset.get(WifiConfiguration.AuthAlgorithm.SHARED))
                            security = WIFI_AUTH_SHARED;
                        bitset = activeConfig.allowedKeyManagement;
                        // The RSN protocol bit separates WPA2 from WPA for both EAP and PSK.
                        boolean rsn = activeConfig.allowedProtocols.get(WifiConfiguration.Protocol.RSN);
                        if (bitset.get(WifiConfiguration.KeyMgmt.WPA_EAP))
                            security = rsn ? WIFI_AUTH_WPA2 : WIFI_AUTH_WPA;
                        else if (bitset.get(WifiConfiguration.KeyMgmt.WPA_PSK))
                            security = rsn ? WIFI_AUTH_WPA2_PSK : WIFI_AUTH_WPAPSK;
                    }
                    leaf.setValue(security);
                }

                leaf = getDeviceInfoLeaf(wifiLeafNames[LEAF_WIFI_ENCRYPTION]);
                if (leaf != null) {
                    int encryption = WIFI_ENC_UNKNOWN;
                    if (activeConfig != null) {
                        BitSet bitset = activeConfig.allowedGroupCiphers;
                        // The strongest group cipher wins: CCMP gives AES (4), then TKIP (2), then
                        // either WEP size (1). One value is stored, never an OR of flags.
                        if (bitset.get(WifiConfiguration.GroupCipher.CCMP))
                            encryption = WIFI_ENC_AES;
                        else if (bitset.get(WifiConfiguration.GroupCipher.TKIP))
                            encryption = WIFI_ENC_TKIP;
                        else if (bitset.get(WifiConfiguration.GroupCipher.WEP104) || bitset.get(WifiConfiguration.GroupCipher.WEP40))
                            encryption = WIFI_ENC_WEP;
                    }
                    leaf.setValue(encryption);
                }

                renderAdapter();

                DeviceInfoNode node = getDeviceInfoNode(nodeNames[NODE_SIGNALSTRENGTH]);
                // Signal leaves are left untouched when the branch was not built or no connection
                // info exists.
                if (node != null && wifiInfo != null) {


                    // Wifi signal level in steps of ten (0-90)
                    leaf = node.getDeviceInfoLeaf(signalLeafNames[LEAF_SIGNAL_PERCENTAGE]);
                    if (leaf != null) {
                        // calculateSignalLevel with 10 levels returns 0 to 9, so the leaf holds 0
                        // to 90. For example, level 7 becomes 70.
                        int bars = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 10) * 10;
                        leaf.setValue(bars);
                    }

                    // Actual RSSI signal level
                    leaf = node.getDeviceInfoLeaf(signalLeafNames[LEAF_SIGNAL_DBM]);
                    if (leaf != null) {
                        // The raw RSSI is in dBm and is normally negative.
                        leaf.setValue(wifiInfo.getRssi());
                    }
                }

                renderData();
                freeAdapterInfo();
                rendered = true;
            }
        }

        // This is false only when there is no context or WifiManager. In that case, no leaf is
        // touched.
        return rendered;
    }

    private WifiConfiguration findActiveWifiConfiguration(WifiManager wifiMgr) {
        // A null list is treated as having no active configuration.
        List<WifiConfiguration> list = wifiMgr.getConfiguredNetworks();
        if (list != null) {
            for (WifiConfiguration config : list) {
                // The first network marked CURRENT is returned.
                if (config.status == WifiConfiguration.Status.CURRENT)
                    return config;
            }
        }

        return null;
    }
}
