package se.selmerex.revival.gcm;

import com.google.android.gms.common.ConnectionResult;

import se.selmerex.revival.IConnectionCondition;
import se.selmerex.revival.RevivalApplication;

/**
 * Condition which checks if Google Cloud Messaging is supported by the device.
 */
public class GcmConnectionCondition implements IConnectionCondition {

	@Override
	public String getName() {
		return "Google Cloud Messaging connection condition";
	}

	@Override
	public String getErrorString() {
		return "Google Cloud Messaging not supported on this device";
	}

	@Override
	public int getDirection() {
		return 0;
	}

	@Override
	public boolean isAllowed() {
		// Only SUCCESS allows the condition. Any other Play services status, including one that
		// needs an update, blocks it.
		return GcmManager.isGooglePlayServicesAvailable(RevivalApplication.getContext()) == ConnectionResult.SUCCESS;
	}

	@Override
	public boolean isOverridable() {
		// Always be able to ignore this condition
		return true;
	}
}
