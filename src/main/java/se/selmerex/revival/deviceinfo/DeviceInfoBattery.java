/*
 * Exposes battery state as a "battery" node with leaves for level, AC line status, charging
 * status, technology and health. build hands each leaf name and the requested subNodes to
 * buildDeviceInfoLeaf. render then copies the current values from the owning DeviceInfo's
 * BatteryInfo into whichever of those leaves exist. Leaves are only filled after build has created
 * them.
 */
package se.selmerex.revival.deviceinfo;

public class DeviceInfoBattery extends DeviceInfoNode {
	
	/**
	 * Indexed by the LEAF_BATTERY_* constants below, so the order of this array must match their
	 * values.
	 */
	public static final String[] batteryLeafNames = { "level", "aclinestatus", "status", "technology", "health" };
	
	public static final int LEAF_BATTERY_LEVEL        = 0;
	public static final int LEAF_BATTERY_ACLINESTATUS = 1;
	public static final int LEAF_BATTERY_STATUS       = 2;
	public static final int LEAF_BATTERY_TECHNOLOGY   = 3;
	public static final int LEAF_BATTERY_HEALTH       = 4;
	
	public static String getNodeName() {
		return "battery";
	}

	public DeviceInfoBattery() {
		super(DeviceInfoBattery.getNodeName(), DIN_FLAG_RENDERABLE);
	}
	
	@Override
	public boolean build(String subNodes) {
		// One request per leaf; whether a leaf is created depends on subNodes, which is passed
		// through unchanged.
		buildDeviceInfoLeaf(subNodes, batteryLeafNames[LEAF_BATTERY_LEVEL]);
		buildDeviceInfoLeaf(subNodes, batteryLeafNames[LEAF_BATTERY_ACLINESTATUS]);
		buildDeviceInfoLeaf(subNodes, batteryLeafNames[LEAF_BATTERY_STATUS]);
		buildDeviceInfoLeaf(subNodes, batteryLeafNames[LEAF_BATTERY_TECHNOLOGY]);
		buildDeviceInfoLeaf(subNodes, batteryLeafNames[LEAF_BATTERY_HEALTH]);
		
		return true;
	}
	
	@Override
	public boolean render() {
		DeviceInfo deviceInfo = getDeviceInfo();
		// Without an owning DeviceInfo there is nothing to read, so the render reports failure and
		// leaves every leaf untouched.
		if (deviceInfo == null) {
			return false;
		}
		
		// The battery snapshot is read once, so all five leaves come from the same reading.
		DeviceInfo.BatteryInfo batteryInfo = deviceInfo.getBatteryInfo();
		
		// Charge level in percent, -1 if unknown
		DeviceInfoLeaf leaf = getDeviceInfoLeaf(batteryLeafNames[LEAF_BATTERY_LEVEL]);
		// A leaf missing from this node is skipped; the others are still filled.
		if (leaf != null) {
			leaf.setValue(batteryInfo.getLevel());
		}
		
		// BatteryInfo.AC_LINE_STATUS_*
		leaf = getDeviceInfoLeaf(batteryLeafNames[LEAF_BATTERY_ACLINESTATUS]);
		if (leaf != null) {
			leaf.setValue(batteryInfo.getAClineStatus());
		}
		
		leaf = getDeviceInfoLeaf(batteryLeafNames[LEAF_BATTERY_STATUS]);
		if (leaf != null) {
			leaf.setValue(batteryInfo.getStatus());
		}
		
		leaf = getDeviceInfoLeaf(batteryLeafNames[LEAF_BATTERY_TECHNOLOGY]);
		if (leaf != null) {
			leaf.setValue(batteryInfo.getTechnology());
		}
		
		leaf = getDeviceInfoLeaf(batteryLeafNames[LEAF_BATTERY_HEALTH]);
		if (leaf != null) {
			leaf.setValue(batteryInfo.getHealth());
		}
		
		return true;
	}
}
