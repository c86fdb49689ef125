package se.selmerex.revival.license;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.license.EnterpriseLicenseManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import se.selmerex.revival.Compability;
import se.selmerex.revival.RevivalApplication;
import se.selmerex.revival.action.Action;
import se.selmerex.revival.action.ActionManager;
import se.selmerex.revival.action.SecurityAction;

/**
 * Activates the Samsung ELM license and remembers the outcome in preferences. Results arrive later
 * through onLicenseStatusReceived, not as return values.
 */
public class SamsungLicenseManager extends LicenseManager {
	public final static String NAME = "SamsungELM";
	// Local broadcast action
	public final static String ACTION_KNOX_ACTIVATION = "samsunglicensemanager.knox.activation";
	// Local broadcast extra name to get the boolean activation result from the ACTION_KNOX_ACTIVATION intent
	public final static String EXTRA_KNOX_ACTIVATION_RESULT = "samsunglicensemanager.extra.knox.activation.result";
	// Local broadcast extra name to get the activation result/error code from the ACTION_KNOX_ACTIVATION intent
	public final static String EXTRA_KNOX_ACTIVATION_REASON = "samsunglicenseanager.extra.knox.activation.reason";
	
	private Context context = null;
	private static final String DEFAULT_LK = "YOUR_KNOX_LICENSE_KEY";
	private LicenseManagerListener listener = null;
	private static SamsungLicenseManager instance = null;
	
	private final static String PREF_LICENSEACTIVATED = "licenseActivated";

	private SamsungLicenseManager(Context context, LicenseManagerListener listener) {
		this.context = context.getApplicationContext();
		this.listener = listener;
	}
	
	/**
	 * Creates an instance of SamsungLicenseManager
	 * 
	 * @param context	Context
	 * @param listener	LicenseManagerListener
	 * 
	 * @return instance of samsungLicenseManager
	 */
	public static SamsungLicenseManager createInstance(Context context, LicenseManagerListener listener) {
		// Replaces any existing instance on every call, dropping its listener.
		instance = new SamsungLicenseManager(context, listener);
		return instance;
	}
	
	/**
	 * Gets this LicenseManager instance
	 * 
	 * @return LicenseManager instance
	 */
	public static SamsungLicenseManager getInstance() {
		return instance;
	}
	
	@Override
	public String getName() {
		return NAME;
	}
	
	/**
	 * Activate a Samsung ELM license with the default license key
	 */
	public synchronized void activateLicense() {
		activateLicense(DEFAULT_LK);
	}
	
	/**
	 * Activate a Samsung ELM license
	 * 
	 * @param licenseKey	License key
	 */
	public synchronized void activateLicense(String licenseKey) {
		try {
			// Notify the listener about the license activation
			if (listener != null) {
				// Told before activation starts; the result comes later through
				// onLicenseStatusReceived.
				listener.onActivatingLicense(this);
			}
			
			// Get the ELM manager instance
			EnterpriseLicenseManager mgr = EnterpriseLicenseManager.getInstance(context.getApplicationContext());
			if (mgr != null) {
				// Start the license activation task
				mgr.activateLicense(licenseKey);
			}
		} catch (Exception e) {
			// Failures are only printed, and the listener gets no license message for them.
			e.printStackTrace();
		}
	}

	/**
	 * Gets if the Samsung ELM (Enterprise License Manager) is supported on this device
	 * 
	 * @return true if supported, otherwise false
	 */
	public static boolean isELMSupported() {
		boolean supported = false;
		if (Compability.isJellybeanMR1OrLater() && Compability.isSamsungDevice()) {
			try {
				// Get the enterprise manager
				EnterpriseDeviceManager mgr = (EnterpriseDeviceManager) RevivalApplication.getContext().getSystemService("enterprise_policy");

				// Get the ELM version
				switch(mgr.getEnterpriseSdkVer()) {
					// These SDK levels count as unsupported. Any other level, including later
					// unlisted ones, counts as supported. A missing service throws and leaves the
					// result false.
					case ENTERPRISE_SDK_VERSION_2:
					case ENTERPRISE_SDK_VERSION_2_1:
					case ENTERPRISE_SDK_VERSION_2_2:
					case ENTERPRISE_SDK_VERSION_3: {
						break;
					}

					default:
						supported = true;
						break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return supported;
	}
	
	/**
	 * Checks if license is activated
	 * 
	 * @return	true if activated, otherwise false
	 */
	public synchronized boolean isELMActivated() {
		return getSharedPreferences().getBoolean(PREF_LICENSEACTIVATED, false);
	}
	
	/**
	 * Checks if license is activated
	 * 
	 * @param context	Context
	 * 
	 * @return	true if activated, otherwise false
	 */
	public synchronized static boolean isELMActivated(Context context) {
		// A temporary manager without a listener reads the same preferences file as the shared
		// instance.
		SamsungLicenseManager mgr = new SamsungLicenseManager(context, null);
		return mgr.isELMActivated();
	}

	/**
	 * Is called when the BroadcastReceiver receives license messages from ELM
	 * 
	 * @param intent	Intent which contains all the information regarding the license activation result
	 */
	synchronized void onLicenseStatusReceived(Intent intent) {
		// Get the license result
		boolean successful = false;
		// Overwritten below. A missing error code extra yields 102, which is reported as "Unknown
		// error".
		int code = 0;
		// Becomes null when the perm_group extra is missing, and is passed to the listener as
		// null.
		String packageName = "";
		
		// Get the license status (success or fail)
		String status = intent.getStringExtra("edm.intent.extra.license.status");
		// A missing or empty status is treated as failure.
		if (!TextUtils.isEmpty(status)) {
			successful = status.equals("success");
		}
		
		// Get the type of license message (activation or validation)
		int messageType = intent.getIntExtra("edm.intent.extra.license.result_type", 0);
				
		// Get the license result/error code
		code = intent.getIntExtra("edm.intent.extra.license.errorcode", 102);

		// Get the permission group of the license
		packageName = intent.getStringExtra("edm.intent.extra.license.perm_group");
		
		// Translate message type to our own type
		switch (messageType) {
			// Other values pass through unchanged, so listeners may see message types outside the
			// LICENSE_MESSAGE constants.
			case 800:	messageType = LicenseManager.LICENSE_MESSAGE_ACTIVATION;
						break;
						
			case 801:	messageType = LicenseManager.LICENSE_MESSAGE_VALIDATION;
						break;
		}

		// Prettify the permission group name
		if (!TextUtils.isEmpty(packageName)) {
			if (packageName.equals("SAFE")) {
				packageName = "Knox Standard";
			}
			else if (packageName.equals("KNOX")) {
				packageName = "Knox Premium";
			}
		}
		
		// Only code 203 clears the stored flag; other failures keep the previous value.
		if (successful && code == 0) {
			// Success, remember that the license is activated
			setLicenseActivated(true);
		}
		else if (code == 203) {
			// License terminated
			setLicenseActivated(false);
		}

		// Notify listener about the license activation result
		if (listener != null) {
			// Translate error message to readable text
			String error = "";
			switch(code) {
				case 101: 						error = "Null parameter";
												break;
				case 102: 						error = "Unknown error";
												break;
												
				case 201: 						error = "Invalid license";
												break;
				case 202: 						error = "No more activation with this license";
												break;
				case 203: 						error = "License terminated";
												break;
				case 204: 						error = "Invalid package name";
												break;
				case 205: 						error = "Invalid date";
												break;
												
				case 301:
				case 401: 						error = "Internal error";
												break;
												
				case 501:
				case 502: 						error = "Network error";
												break;
												
				case 601: 						error = "User disagreed license agreement";
												break;
												
				default: 						break;
			}

			// details stays empty for codes not listed above.
			listener.onLicenseMessage(this, messageType, successful, code, error, packageName);
		}
		
		// Remove Knox activation from the ActionManager if the license was successfully activated 
		if (successful && code == 0) {
			ActionManager am = ActionManager.getInstance(context);
			if (am != null) {
				// Done only on success, so after a failed activation the action stays pending.
				am.removePendingAction(Action.CATEGORY_SECURITY, SecurityAction.ACTION_ACTIVATESAMSUNGKNOXLICENSE);
			}
		}

		// Send local broadcast with the result
	    Intent licenseResult = new Intent(ACTION_KNOX_ACTIVATION);
	    // Sent whether or not a listener is set.
	    licenseResult.putExtra(EXTRA_KNOX_ACTIVATION_RESULT, successful);
	    licenseResult.putExtra(EXTRA_KNOX_ACTIVATION_REASON, code);
	    LocalBroadcastManager.getInstance(context).sendBroadcast(licenseResult);
	}
	
	/**
	 * Reset the current activation
	 * Note: This will not reset the actual license in the Samsung Knox licensing server, just our own information regarding the activation status
	 */
	public static synchronized void resetActivation() {
		// Does nothing when no instance has been created. Only the local state is cleared.
		SamsungLicenseManager mgr = getInstance();
		if (mgr != null) {
			mgr.getSharedPreferences().edit().clear().commit();
		}
	}

	/**
	 * Sets if the Samsung license is activated
	 * 
	 * @param activated true if activated, otherwise false
	 */
	private void setLicenseActivated(boolean activated) {
		SharedPreferences prefs = getSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREF_LICENSEACTIVATED, activated);
		// commit writes synchronously, so the flag is stored before the listener is notified.
		editor.commit();
	}

	/**
	 * Gets the shared preferences
	 * 
	 * @return the shared preferences
	 */
	private SharedPreferences getSharedPreferences() {
		return context.getSharedPreferences("revival.samsung.elm", Context.MODE_PRIVATE);
	}
}
