/*
 * Handles package and boot broadcasts. After this app is updated or the device boots, it starts
 * the background service. On newer platform versions, a newly added package is suspended when this
 * app is profile or device owner and the policy manager reports non-compliance. Every non-null
 * intent, whichever branch it took, is then forwarded to the shared package monitor so its
 * listeners and waiters see it.
 */
package se.selmerex.revival.pkg;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import se.selmerex.revival.Compability;
import se.selmerex.revival.core.RevivalService;
import se.selmerex.revival.core.dm.DeviceAdmin;
import se.selmerex.revival.core.dm.DeviceAdminCreator;
import se.selmerex.revival.plugin.policyenforcement.PolicyEnforcementPlugin;
import se.selmerex.revival.plugin.policyenforcement.PolicyManager;

public class PackageReceiver extends BroadcastReceiver {

    public PackageReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	if (intent != null) {
	    	String action = intent.getAction();
	    	if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
	    		Intent serviceIntent = new Intent(context, RevivalService.class);
	    		serviceIntent.putExtra("se.selmerex.revival.AutoStart", true);
	    		serviceIntent.putExtra("se.selmerex.revival.UpdateCompleted", true);
	    		context.startService(serviceIntent);
	    	}
	    	else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
	    		RevivalService.startWithIntent(context, true);
	    	}
	    	else if (action.equals(Intent.ACTION_PACKAGE_ADDED) && Compability.isNougatOrLater()) {
	    		Uri pkgUri = intent.getData();
	    		if (pkgUri != null) {
	    			// For a package: URI the scheme-specific part is the bare package name.
	    			final String pkgName = pkgUri.getSchemeSpecificPart();
	    			if (!TextUtils.isEmpty(pkgName)) {
	    				final DeviceAdmin deviceAdmin = DeviceAdminCreator.newInstance(context);
	    				if (deviceAdmin.isRevivalProfileOwner() || deviceAdmin.isRevivalDeviceOwner()) {
	    					// The compliance check runs on a new thread so the lookup and
	    					// suspension stay off the receiver callback, which returns without
	    					// waiting.
	    					new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										PolicyManager policyManager = PolicyEnforcementPlugin.getPolicyManager();
										// With no policy manager available, the new package is
										// left alone.
										if (policyManager != null && !policyManager.isCompliant()) {
											deviceAdmin.setPackagesSuspended(new String[] { pkgName }, true);
										}
									}
									catch (Exception e) {
										e.printStackTrace();
									}
								}
	    					}).start();
	    				}
	    			}
	    		}
	    	}
	    	
	    	// This runs for every action, including the three handled above.
	    	PackageMonitor monitor = PackageMonitor.getInstance();
	    	if (monitor != null) {
	    		monitor.onBroadcast(intent);
	    	}
    	}
    }
}
