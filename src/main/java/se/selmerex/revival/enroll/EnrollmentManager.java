/*
 * Decides whether the device may be provisioned or given a work profile, and starts a silent
 * enrollment. enrollSilently normalises the server address, stores the info, and initializes
 * RevivalClient with this object as listener. When onRevivalClientReady is called, the stored info
 * is sent to the service unless the device is already registered. Static helpers check
 * provisioning rules, ownership by other admins, the global provisioned setting and missing
 * permissions, and post or cancel the work profile setup notification. The stored service is
 * cleared when the connection is lost.
 */
package se.selmerex.revival.enroll;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import se.selmerex.revival.Compability;
import se.selmerex.revival.IRevivalClient;
import se.selmerex.revival.IRevivalService;
import se.selmerex.revival.OnRevivalClientReadyListener;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalClient;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.UserInteract;
import se.selmerex.revival.androidemm.AndroidEMM;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.ui.setup.SetupWizard;
import se.selmerex.util.Util;

public class EnrollmentManager implements OnRevivalClientReadyListener
{
	/**
	 * SetupWizard extra that contains engine settings for the provisioning mode
	 * chosen.
	 */
	public final static String EXTRA_PROFILE_ENGINE_SETTINGS = "enrollmentmanager.extra" +
		".engine_settings";

	/**
	 * service is set by onRevivalClientReady and cleared by onRevivalConnectionLost.
	 * enrollmentInfo is set by enrollSilently before the client is initialized.
	 */
	private Context context = null;
	private IRevivalService service = null;
	private EnrollmentInfo enrollmentInfo = null;

	public EnrollmentManager(Context context) {
		this.context = context;
	}

	public void enrollSilently(EnrollmentInfo enrollmentInfo) throws RevivalException {
		if (enrollmentInfo == null) {
			throw new RevivalException("No enrollment info provided");
		}

		// Normalises the address in place on the caller's object, so the service receives the
		// formatted address.
		formatEnrollmentUrl(enrollmentInfo);

		// Must be stored before initialize, because the ready callback reads it.
		this.enrollmentInfo = enrollmentInfo;

		RevivalClient.initialize(context, null, this);
	}

	public static boolean shouldSetupWorkProfile(Context context)
	{
		// Before Lollipop this is always false. The checks run in order: already device owner,
		// provisioning not allowed, already profile owner. Only then is true returned, when the
		// EMM status is not provisioned and its work profile provision flag is set.
		if (Compability.isLollipopOrLater()) {
			DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(context);

			if (deviceAdmin.isRevivalDeviceOwner()) {
				return false;
			}

			if (!isProvisioningAllowed(context, DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)) {
				return false;
			}

			AndroidEMM.AndroidEMMInfo emmInfo = AndroidEMM.get(context);

			if (deviceAdmin.isRevivalProfileOwner()) {
				return false;
			}

			return emmInfo.status != AndroidEMM.STATUS_PROVISIONED && emmInfo.workProfile.provision;

		}

		return false;
	}

	/**
	 * On Nougat and later the DeviceAdmin answer is used as is. Any action other than managed
	 * device or managed profile gives false on older versions.
	 */
	@TargetApi(24)
	public static boolean isProvisioningAllowed(Context context, String action) {
		DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(context);
		boolean ret = false;

		// Before Nougat the provisioning check is emulated here.
		if (Compability.isNougatOrLater()) {
			ret = deviceAdmin.isProvisioningAllowed(action);
		}
		else {
			if (action.equals(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE))
			{
				if (Compability.isLollipopOrLater() &&
					!isDeviceProvisioned(context) &&
					!isManaged(context, false)) {
					ret = true;
				}
			}
			else if (action.equals(DevicePolicyManager.ACTION_PROVISION_MANAGED_PROFILE)) {
				ret = isWorkProfileSupported(context);
			}
		}

		return ret;
	}

	public static boolean isWorkProfileSupported(Context context) {
		return context.getPackageManager().hasSystemFeature("android" +
			".software.managed_users");
	}

	/**
	 * Stops at the first active admin whose package is a device or profile owner. It returns true
	 * if that package is another app, or byUs if it is this app. A null list or no owner among the
	 * admins gives false. Example: only this app as profile owner, with byUs false, gives false.
	 */
	public static boolean isManaged(Context context, boolean byUs) {
		String revivalPackageName = context.getPackageName();
		DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(context);
		List<ComponentName> admins = deviceAdmin.getActiveAdmins();
		boolean ret = false;

		if(admins != null) {
			for (ComponentName admin : admins) {
				String adminPackageName = admin.getPackageName();
				if (deviceAdmin.isDeviceOwnerApp(adminPackageName)
					|| deviceAdmin.isProfileOwnerApp(adminPackageName)) {
					if (!adminPackageName.equals(revivalPackageName)) {
						ret = true;
					}
					else {
						ret = byUs;
					}
					break;
				}
			}
		}

		return ret;
	}

	@TargetApi (17)
	public static boolean isDeviceProvisioned(Context context) {
		// A missing setting is read as 0, meaning not provisioned.
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global
			.DEVICE_PROVISIONED, 0) != 0;
	}

	public static void notifyWorkProfileSetup(Context context) {
		Intent setupWizardIntent = new Intent(context, SetupWizard.class);
		// NEW_TASK lets the wizard start from a non-activity context such as the notification.
		setupWizardIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		setupWizardIntent.putExtra(SetupWizard.EXTRA_SETUPWIZARD_TYPE, SetupWizard.SETUPWIZARD_TYPE_WORKPROFILE);

		// Notification id 9 must match the id cancelled in cancelNotifyWorkProfileSetup.
		// FLAG_NO_CLEAR keeps the user from clearing it.
		UserInteract.setNotification(
			context,
			9,
			ResourceLocator.getString(context, "workprofile_setup"),
			ResourceLocator.getString(context, "workprofile_finishsetup"),
			Notification.FLAG_NO_CLEAR,
			setupWizardIntent
		);
	}

	public static void cancelNotifyWorkProfileSetup(Context context) {
		UserInteract.cancelNotification(context, 9);
	}
	/**
	 * Returns only those of the three permissions not yet granted, as an empty array when all are
	 * granted.
	 */
	public static String[] getRequiredButUnapprovedPermissions(Context context) {
		ArrayList<String> requiredPermissionList = new ArrayList<>();

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
			requiredPermissionList.add(Manifest.permission.READ_PHONE_STATE);
		}

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requiredPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}

		if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requiredPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
		}

		return requiredPermissionList.toArray(new String[requiredPermissionList.size()]);
	}

	public static void formatEnrollmentUrl(EnrollmentInfo enrollmentInfo) {
		String serverAddress = enrollmentInfo.getServerAddress();

		if (!TextUtils.isEmpty(serverAddress)) {
			// Strip the scheme, e.g. "https://host/path" becomes "host/path"
			serverAddress = Util.RemoveUriScheme(serverAddress);

			// A bare host gets a trailing slash
			if (serverAddress.lastIndexOf('/') == -1) {
				serverAddress += "/";
			}

			// An address ending with a slash gets "revival" appended
			if (serverAddress.charAt(serverAddress.length() - 1) == '/') {
				serverAddress += "revival";
			}

			if (!serverAddress.equals(enrollmentInfo.getServerAddress())) {
				enrollmentInfo.setServerAddress(serverAddress);
			}
		}
	}

	/**
	 * Enrolls only if the service reports it is not yet registered. Exceptions from the service
	 * calls are printed and dropped, so a failure does not reach the caller of enrollSilently.
	 */
	@Override public void onRevivalClientReady(IRevivalClient client)
	{
		service = client.getService();

		if (service != null) {
			try {
				if (!service.isRegisteredWithServer()) {
					service.enroll(enrollmentInfo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override public void onRevivalConnectionLost()
	{
		// Drops the reference so a lost service is not used.
		service = null;
	}
}
