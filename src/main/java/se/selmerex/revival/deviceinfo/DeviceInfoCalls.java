/*
 * Summarises the device call log as a "calls" node with leaves for incoming, outgoing and missed
 * counts and the total duration. build creates the leaves from the requested subNodes. render
 * scans every call log row once, tallies the counts and the duration in local variables, and
 * writes them to the leaves only after the whole scan has succeeded. Without permission, or on a
 * failed query, no leaf is changed.
 */
package se.selmerex.revival.deviceinfo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;
import androidx.core.content.ContextCompat;

public class DeviceInfoCalls extends DeviceInfoNode {
	
	/**
	 * Indexed by the LEAF_CALLS_* constants below, so the order of this array must match their
	 * values.
	 */
	public static final String[] callsLeafNames = { "incoming", "outgoing", "missed", "duration" };
	
	public static final int LEAF_CALLS_INCOMING = 0;
	public static final int LEAF_CALLS_OUTGOING = 1;
	public static final int LEAF_CALLS_MISSED   = 2;
	public static final int LEAF_CALLS_DURATION = 3;
	
	public static String getNodeName() {
		return "calls";
	}

	public DeviceInfoCalls() {
		super(DeviceInfoCalls.getNodeName(), DIN_FLAG_RENDERABLE);
	}
	
	@Override
	public boolean build(String subNodes) {
		buildDeviceInfoLeaf(subNodes, callsLeafNames[LEAF_CALLS_INCOMING]);
		buildDeviceInfoLeaf(subNodes, callsLeafNames[LEAF_CALLS_OUTGOING]);
		buildDeviceInfoLeaf(subNodes, callsLeafNames[LEAF_CALLS_MISSED]);
		buildDeviceInfoLeaf(subNodes, callsLeafNames[LEAF_CALLS_DURATION]);
		
		return true;
	}
	
	// Counts the calls in the call log by type, and their total duration in seconds
	@Override
	public boolean render() {
		Context context = getContext();
		// The call log provider refuses readers without READ_CALL_LOG, so the method returns
		// before querying and leaves the previous values in place.
		if (context == null || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED) {
			return false;
		}
		
		int incoming = 0, outgoing = 0, missed = 0;
		long duration = 0;
		Cursor cursor = null;
		try {
			// Only two columns are projected, so column 0 is TYPE and column 1 is DURATION in the
			// loop. No selection is given, so every call log row is read.
			cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
					new String[] { CallLog.Calls.TYPE, CallLog.Calls.DURATION }, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				// Rows of any other type fall through the switch uncounted, but their duration is
				// still added below.
				switch (cursor.getInt(0)) {
				case CallLog.Calls.INCOMING_TYPE:
					incoming++;
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					outgoing++;
					break;
				case CallLog.Calls.MISSED_TYPE:
					missed++;
					break;
				}
				// Durations are in seconds and summed as a long. For example, rows of 30 and 45
				// seconds give 75.
				duration += cursor.getLong(1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Returning here, before the leaves are set, means a partial scan is never published.
			return false;
		} finally {
			// The cursor is closed on both success and failure; it can be null when the provider
			// returns none.
			if (cursor != null) {
				cursor.close();
			}
		}
		
		DeviceInfoLeaf leaf = getDeviceInfoLeaf(callsLeafNames[LEAF_CALLS_INCOMING]);
		if (leaf != null) {
			leaf.setValue(incoming);
		}
		
		leaf = getDeviceInfoLeaf(callsLeafNames[LEAF_CALLS_OUTGOING]);
		if (leaf != null) {
			leaf.setValue(outgoing);
		}
		
		leaf = getDeviceInfoLeaf(callsLeafNames[LEAF_CALLS_MISSED]);
		if (leaf != null) {
			leaf.setValue(missed);
		}
		
		leaf = getDeviceInfoLeaf(callsLeafNames[LEAF_CALLS_DURATION]);
		if (leaf != null) {
			leaf.setValue(duration);
		}
		
		return true;
	}
}
