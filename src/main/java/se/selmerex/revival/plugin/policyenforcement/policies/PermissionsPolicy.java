package se.selmerex.revival.plugin.policyenforcement.policies;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import java.util.ArrayList;
import java.util.Arrays;

import se.selmerex.revival.Compability;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;

/**
 * Runtime permission grant states of apps, set as device or profile owner (M+).
 */
public class PermissionsPolicy {

	/**
	 * @param states DevicePolicyManager.PERMISSION_GRANT_STATE_* for each permission (default where missing).
	 * @return false when not allowed or when any permission could not be set.
	 */
	public static boolean setPermissionsGrantState(Context context, String packageName, String[] permissions, int[] states) {
		DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(context);
		// Returns false before any permission is touched.
		if (!Compability.isMarshmallowOrLater() || !deviceAdmin.isRevivalProfileOrDeviceOwner()) {
			return false;
		}
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		boolean result = true;
		for (int i = 0; i < permissions.length; i++) {
			try {
				// Permissions beyond the end of states get the default state; extra states are
				// ignored.
				int state = (i < states.length ? states[i] : DevicePolicyManager.PERMISSION_GRANT_STATE_DEFAULT);
				// One failure makes the result false, but the remaining permissions are still set.
				result &= dpm.setPermissionGrantState(deviceAdmin.getComponentName(), packageName, permissions[i], state);
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Grants this app the dangerous permissions it requests (after provisioning as device or profile owner).
	 */
	public static void autoGrantRequestedPermissionsToSelf(Context context) {
		ArrayList<String> permissions = new ArrayList<String>();
		try {
			PackageManager pm = context.getPackageManager();
			// If listing fails partway, the permissions gathered so far are still granted below.
			for (String permission : pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions) {
				try {
					// The mask strips flag bits, so a dangerous permission with extra flags still
					// counts.
					if ((pm.getPermissionInfo(permission, 0).protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) == PermissionInfo.PROTECTION_DANGEROUS) {
						permissions.add(permission);
					}
				} catch (PackageManager.NameNotFoundException e) {
					// Not known on this device
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		int[] states = new int[permissions.size()];
		// Every collected permission gets GRANTED.
		Arrays.fill(states, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED);
		setPermissionsGrantState(context, context.getPackageName(), permissions.toArray(new String[permissions.size()]), states);
	}
}
