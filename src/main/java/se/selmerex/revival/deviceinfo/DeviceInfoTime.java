/*
 * Reports the device's current local time, its standard offset from UTC and whether daylight
 * saving time is in effect. build creates whichever of the three leaves the path selects. render
 * reads a fresh Calendar each call and fills only those leaves, so the values are never cached.
 */
package se.selmerex.revival.deviceinfo;

import java.util.Calendar;
import java.util.TimeZone;

import se.selmerex.util.Util;

public class DeviceInfoTime extends DeviceInfoNode {
	
	public static final String[] timeLeafNames = { "local", "bias", "daylight" };
	
	public static final int LEAF_TIME_LOCAL    = 0;
	public static final int LEAF_TIME_BIAS     = 1;
	public static final int LEAF_TIME_DAYLIGHT = 2;
	
	public static String getNodeName() {
		return "time";
	}

	public DeviceInfoTime() {
		super(DeviceInfoTime.getNodeName(), DIN_FLAG_RENDERABLE);
	}
	
	@Override
	public boolean build(String subNodes) {
		buildDeviceInfoLeaf(subNodes, timeLeafNames[LEAF_TIME_LOCAL]);		
		buildDeviceInfoLeaf(subNodes, timeLeafNames[LEAF_TIME_BIAS]);
		buildDeviceInfoLeaf(subNodes, timeLeafNames[LEAF_TIME_DAYLIGHT]);
		
		return true;
	}
	
	@Override
	public boolean render() {
		Calendar calendar = Calendar.getInstance();
		TimeZone tz = calendar.getTimeZone();
		
		// Local time
		DeviceInfoLeaf leaf = getDeviceInfoLeaf(timeLeafNames[LEAF_TIME_LOCAL]);
		if (leaf != null) {
			// Milliseconds since the epoch are converted with unixTimeToWindowsFileTime.
			leaf.setValue(Util.unixTimeToWindowsFileTime(calendar.getTimeInMillis()));
		}
		
		// Time diff
		leaf = getDeviceInfoLeaf(timeLeafNames[LEAF_TIME_BIAS]);
		if (leaf != null) {
			// The raw offset, which excludes daylight saving, goes from milliseconds to minutes
			// and is negated: UTC+1 is 3,600,000 ms, then 60, then -60.
			leaf.setValue((tz.getRawOffset() / 60 / 1000) * -1);
		}
		
		// Daylight Savings Time
		leaf = getDeviceInfoLeaf(timeLeafNames[LEAF_TIME_DAYLIGHT]);
		if (leaf != null) {
			// Stored as the text "true" or "false" rather than a boolean.
			leaf.setValue(tz.inDaylightTime(calendar.getTime()) ? "true" : "false");
		}
		
		return true;
	}
}
