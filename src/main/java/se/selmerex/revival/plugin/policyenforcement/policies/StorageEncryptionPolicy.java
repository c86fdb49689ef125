/*
 * Requires or turns off storage encryption according to the memorycardencryption key. accept keeps
 * the policy only when parsing in the constructor left it valid. enforce treats active or
 * activating encryption as met; otherwise it requests encryption and, when the prerequisites pass,
 * has the policy manager notify the user. The callback for that notification code then starts the
 * system encryption activity.
 */
package se.selmerex.revival.plugin.policyenforcement.policies;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.BatteryManager;

import java.util.HashMap;
import java.util.List;

import se.selmerex.revival.Compability;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.deviceinfo.DeviceInfo;
import se.selmerex.revival.plugin.policyenforcement.DevicePolicyManagerPolicy;
import se.selmerex.revival.plugin.policyenforcement.IPolicyManager;
import se.selmerex.revival.plugin.policyenforcement.Policy;
import se.selmerex.util.Util;

public class StorageEncryptionPolicy extends DevicePolicyManagerPolicy {

	public static final String POLICY_NAME = "storagencryption";
	/**
	 * Passed to notifyUserForPolicy and matched again in onCallback to open the encryption prompt.
	 */
	public static final int NOTIFY_CODE_PROMPT_ENCRYPTION = 256;
	public static final String MEMORY_CARD_ENCRYPTION = "memorycardencryption";

	/**
	 * Stays false unless the key is present; the false passed to booleanFromString differs from
	 * the true used by the restriction policies.
	 */
	private boolean enableEncryption = false;

	private StorageEncryptionPolicy(IPolicyManager parent, HashMap<String, String> parts) {
		super(parent);
		parsePolicy(parts);
	}

	/**
	 * Accepts incoming policy to see if it is applicable for this system.
	 */
	public static void accept(IPolicyManager parent, HashMap<String, String> parts, List<Policy> policyList) {
		final StorageEncryptionPolicy policy = new StorageEncryptionPolicy(parent, parts);
		if (policy.isValid()) {
			policyList.add(policy);
		}
	}

	@Override
	public String getName() {
		return POLICY_NAME;
	}

	@Override
	public String getTitle() {
		return "Storage encryption policy";
	}

	@Override
	public String getNotificationText() {
		return "Click here to enable encryption to comply with your company's policy";
	}

	/**
	 * The policy becomes invalid on releases before Honeycomb, without a DeviceAdmin, or when the
	 * device reports encryption as unsupported.
	 */
	private void parsePolicy(HashMap<String, String> parts) {
		if (Compability.isHoneycombOrLater()) {
			DeviceAdmin dm = getDeviceAdminInstance(false);
			if (dm != null) {
				int storageStatus = dm.getStorageEncryptionStatus();
				if (storageStatus != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED) {
					String val = null;
					if ((val = parts.get(MEMORY_CARD_ENCRYPTION)) != null) {
						enableEncryption = Util.booleanFromString(val, false);
					}
				} else {
					setInvalid();
				}
			} else {
				setInvalid();
			}
		} else {
			setInvalid();
		}
	}

	@Override
	public boolean drop() {
		// Also withdraws any pending encryption prompt for this policy.
		setDropped();
		policyManager.cancelNotification(this);
		return isDropped();
	}

	@Override
	public boolean enforce() {
		if (!isEnforced()) {
			boolean isEnforced = false;
			DeviceAdmin dm = getDeviceAdminInstance();
			if (dm != null) {
				try {
					int encryptionStatus = dm.getStorageEncryptionStatus();
					if (enableEncryption) {
						// Statuses at or above ACTIVE_DEFAULT_KEY also count as encrypted, which
						// covers the per-user active status.
						if (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
								|| encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING
								|| encryptionStatus >= DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_DEFAULT_KEY) {
							isEnforced = true;
							policyManager.cancelNotification(this);
						} else {
							if (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
								// Requests encryption only from INACTIVE; the policy stays
								// unenforced, so later enforce calls check the status again and
								// may prompt again.
								dm.setStorageEncryption(true);
							}
							// encryption has to be started by the user
							if (isPrerequisitesMet(false)) {
								// notify user
								policyManager.notifyUserForPolicy(this, NOTIFY_CODE_PROMPT_ENCRYPTION);
							}
						}
					} else {
						if (encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE
								|| encryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING) {
							dm.setStorageEncryption(false);
						}
						// Turning encryption off counts as enforced as soon as the request is
						// made.
						isEnforced = true;
					}
					setEnforced(isEnforced);
				} catch (Exception ex) {
					// An exception leaves the enforced state unchanged, so the next call tries
					// again.
					ex.printStackTrace();
				}
			}
		}
		return isEnforced();
	}

	@Override
	public void onCallback(int notifyCode, int result, long duration) {
		switch (notifyCode) {
		// For callback code 2 the prompt is sent again, but only while the policy is neither
		// dropped nor enforced and the prerequisites pass.
		case 2:
			if (!isDropped() && !isEnforced()) {
				if (isPrerequisitesMet(false)) {
					// notify user
					policyManager.notifyUserForPolicy(this, NOTIFY_CODE_PROMPT_ENCRYPTION);
				}
			}
			break;
		case NOTIFY_CODE_PROMPT_ENCRYPTION:
			if (!isEnforced()) {
				this.promptUserForEncryption();
			}
			break;
		}
	}

	private void promptUserForEncryption() {
		Intent intent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
		// FLAG_ACTIVITY_NEW_TASK is required by Android when startActivity is called from a
		// context that is not an Activity.
		intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		policyManager.getContext().startActivity(intent);
	}

	/**
	 * Requires a password quality of at least numeric and a battery level of 80 or more, or -1;
	 * e.g. 75 fails and 80 passes. Every call in this file passes false, so the charging check is
	 * skipped.
	 */
	private boolean isPrerequisitesMet(boolean shouldBeCharging) {
		boolean retval = false;
		DeviceAdmin dm = getDeviceAdminInstance();
		if (dm != null && dm.getPasswordQuality() >= DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
			// Checks the battery percentage threshold on the device
			DeviceInfo devInfo = new DeviceInfo(policyManager.getContext());
			DeviceInfo.BatteryInfo binfo = devInfo.getBatteryInfo();
			if (binfo != null) {
				int level = binfo.getLevel();
				if (level == -1 || level >= 80) {
					retval = true;
					if (shouldBeCharging) {
						retval = false;
						// 1 and 2 are the charging line states
						int charging = binfo.getAClineStatus();
						if (charging == BatteryManager.BATTERY_PLUGGED_AC
								|| charging == BatteryManager.BATTERY_PLUGGED_USB) {
							retval = true;
						}
					}
				}
			}
		}
		return retval;
	}

}
