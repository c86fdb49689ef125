/*
 * Receives policy callback broadcasts and passes their action, notify code, dialog result and
 * elapsed time to the running PolicyManager; nothing happens if there is none.
 */
package se.selmerex.revival.plugin.policyenforcement;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PolicyCallbackReceiver extends BroadcastReceiver {
	@Override public void onReceive(Context context, Intent intent) {
		PolicyManager policyManager = PolicyManager.getInstance();
		if (policyManager != null) {
			long timeStamp = intent.getLongExtra("policy.callback.timestamp", 0);
			// Without a timestamp extra the duration is 0; a timestamp of 1000 received at 4000
			// gives 3000 ms.
			long duration = (timeStamp > 0 ? System.currentTimeMillis() - timeStamp : 0);
			int notifyCode = intent.getIntExtra("policy.callback.notifycode", Policy.NOTIFY_CODE_UNKNOWN);
			int result = intent.getIntExtra("systemalertdialog.result.intent", 0);

	        synchronized(policyManager) {
	        	policyManager.handlePolicyCallback(intent.getAction(), notifyCode, result, duration);
	        }
		}
	}
}
