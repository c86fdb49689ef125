/*
 * Receives kiosk mode broadcasts and acts only when Knox is available, turning each known action
 * into a status code passed to KioskAccessorAES.onKioskStatus; any other action is ignored.
 */
package se.selmerex.revival.plugin.deployment.kiosk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import se.selmerex.revival.Compability;

public class KioskStatusReceiver extends BroadcastReceiver {
	
	public KioskStatusReceiver() {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Compability.isSamsungKnoxAvailable(context)) {
			String action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				int status;
				if (action.equals("edm.intent.action.enable.kiosk.mode.result") ||
						action.equals("edm.intent.action.disable.kiosk.mode.result")) {
					// A missing result extra falls back to the same -2000 used for unexpected
					// behavior.
					status = intent.getIntExtra("edm.intent.extra.kiosk.mode.result", -2000);
				} else if (action.equals("edm.intent.action.unexpected.kiosk.behavior")) {
					status = -2000; // Generic error
				} else {
					// Unknown intent action
					return;
				}
				KioskAccessorAES.onKioskStatus(status);
			}
		}
	}
	
}
