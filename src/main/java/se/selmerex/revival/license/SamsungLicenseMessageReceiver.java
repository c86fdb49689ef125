/*
 * Hands license status broadcasts to the shared SamsungLicenseManager and ignores every other
 * action.
 */
package se.selmerex.revival.license;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for license messages, such as license activation/validation results
 */
public class SamsungLicenseMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals("edm.intent.action.license.status")) {
			SamsungLicenseManager mgr = SamsungLicenseManager.getInstance();
			if (mgr == null) {
				// When no manager exists yet, the one created here has no listener, so the result
				// is stored and broadcast but no callback runs.
				mgr = SamsungLicenseManager.createInstance(context, null);
			}

			mgr.onLicenseStatusReceived(intent);
		}
	}
}
