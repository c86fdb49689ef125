/*
 * Base for policies that act through the device admin: it gives subclasses a DeviceAdmin built
 * from the manager's context, or null when none is usable.
 */
package se.selmerex.revival.plugin.policyenforcement;

import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;

public abstract class DevicePolicyManagerPolicy extends Policy {
	protected DevicePolicyManagerPolicy(IPolicyManager policyManager) {
		super(policyManager);
	}

	/**
	 * Convenience function.
	 */
	protected DeviceAdmin getDeviceAdminInstance() {
		return getDeviceAdminInstance(true);
	}

	/**
	 * Convenience function.
	 */
	protected DeviceAdmin getDeviceAdminInstance(boolean mustbeAdmin) {
		DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(this.policyManager.getContext());
		// Null when no device admin is available, or when mustbeAdmin is true and
		// isRevivalDeviceAdmin() fails; the no-argument form passes true.
		if (!deviceAdmin.isDeviceAdminAvailable()
			|| (mustbeAdmin && !deviceAdmin.isRevivalDeviceAdmin())) {
			deviceAdmin = null;
		}
		return deviceAdmin;
	}
}
