/*
 * Hands enrollment off to an external vendor enrollment service identified by UMC_PACKAGE. The
 * constructor refuses devices that fail isDeviceEligibleForEnrollment, so every instance was
 * eligible when it was created. finishEnrollment and unenroll send broadcasts addressed only to
 * that package and update an "enrolled" flag in private shared preferences. isDeviceEnrolled reads
 * that flag, so it reflects only what this class last wrote on this device.
 */
package se.selmerex.revival.enroll.umc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import se.selmerex.revival.Compability;
import se.selmerex.revival.RevivalException;

/**
 * Hand-off to Samsung's enrollment service (the UMC client of Knox Mobile Enrollment), which installs
 * and starts this app and waits for the enrollment result. Its intent names are not public: the
 * result goes to its package as a broadcast.
 */
public class UMCManager
{
	private final static String UMC_PACKAGE = "com.sec.enterprise.knox.cloudmdm.smdms";
	/**
	 * Broadcast actions are derived from the service's package name.
	 */
	private final static String ACTION_ENROLLMENT_RESULT = UMC_PACKAGE + ".action.ENROLLMENT_RESULT";
	private final static String ACTION_UNENROLL = UMC_PACKAGE + ".action.UNENROLL";
	private final static String PREF_ENROLLED = "enrolled";

	private Context context = null;

	public UMCManager(Context context) throws RevivalException {
		if (!isDeviceEligibleForEnrollment(context)) {
			throw new RevivalException("Samsung enrollment service not available on this device");
		}

		this.context = context;
	}

	public static boolean isDeviceEligibleForEnrollment(Context context) {
		// The vendor check comes first, so the package lookup runs only on devices that pass it.
		if (!Compability.isSamsungDevice()) {
			return false;
		}

		try {
			// Only the presence of the package is tested; getPackageInfo throws
			// NameNotFoundException when it is not installed.
			context.getPackageManager().getPackageInfo(UMC_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isDeviceEnrolled(Context context) {
		// Defaults to false when the flag was never written or was removed by unenroll.
		return getPreferences(context).getBoolean(PREF_ENROLLED, false);
	}

	public void finishEnrollment(boolean success, String message) {
		// setPackage restricts delivery to receivers inside the service's package.
		context.sendBroadcast(new Intent(ACTION_ENROLLMENT_RESULT).setPackage(UMC_PACKAGE)
			.putExtra("success", success).putExtra("message", message));
		// Stores the outcome as given, so a failed enrollment writes false; apply() saves
		// asynchronously.
		getPreferences(context).edit().putBoolean(PREF_ENROLLED, success).apply();
	}

	public void unenroll(boolean factoryReset) {
		context.sendBroadcast(new Intent(ACTION_UNENROLL).setPackage(UMC_PACKAGE)
			.putExtra("factoryreset", factoryReset));
		// Removes the flag rather than writing false; isDeviceEnrolled then falls back to its
		// false default.
		getPreferences(context).edit().remove(PREF_ENROLLED).apply();
	}

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("umc.preferences", Context.MODE_PRIVATE);
	}
}
