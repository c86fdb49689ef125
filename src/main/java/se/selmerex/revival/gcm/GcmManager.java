package se.selmerex.revival.gcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * GCM manager which helps when registering the device to the Google Cloud Messaging service.
 */
@SuppressLint("ApplySharedPref")
public class GcmManager {
	private static GcmManager instance = null;
	
	public final static String SENDER_ID = "YOUR_GCM_SENDER_ID";

	private Context context = null;
	private final AtomicBoolean registrationInProgress;

	private final static String PREF_REGISTRATIONID = "registrationId";
	private final static String PREF_APPVERSIONCODE = "appVersionCode";

	/**
	 * Constructor
	 * 
	 * @param context	Context
	 */
	private GcmManager(Context context) {
		this.context = context.getApplicationContext();
		registrationInProgress = new AtomicBoolean(false);
	}

	/**
	 * Gets GcmManager instance
	 * 
	 * @param context	Context
	 * 
	 * @return GcmManager instance
	 */
	public static GcmManager getInstance(Context context) {
		// The first caller's context is kept. Contexts passed on later calls are ignored until
		// deleteInstance.
		if (instance == null) {
			instance = new GcmManager(context);
		}

		return instance;
	}

	/**
	 * Check the device to make sure it has the Google Cloud Messaging service
	 * 
	 * @param context 	Context
	 * 
	 * @return	status code indicating if the client can use the Google Play Services
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
	}

	/**
	 * Gets a description of a ConnectionResult code in the default locale.
	 * 
	 * @param code The Google Play services error code.
	 * @return A description of the error, or null if no description could be found.
	 */
	public static String getConnectionResultAsString(int code) {
		return GooglePlayServicesUtil.getErrorString(code);
	}
	
	/**
	 * Checks if there's a pending register request in progress
	 * 
	 * @return	true if there's a pending register request, otherwise false
	 */
	public static synchronized boolean hasPendingRegisterRequest() {
		// False when no instance exists yet.
		return instance != null ? instance.registrationInProgress.get() : false;
	}
	
	/**
	 * Waits for a pending register request to finish
	 * 
	 * @param millis					the time to wait in milliseconds
	 */
	public static synchronized void waitForPendingRegisterRequest(long millis) {
		if (hasPendingRegisterRequest()) {
			try {
				synchronized (instance.registrationInProgress) {
					// Returns when the worker notifies or after millis; 0 waits until notified. An
					// interrupt is only printed, so the registration may still be running on
					// return.
					instance.registrationInProgress.wait(millis);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Removes an existing GcmManager instance so that a new instance can be created
	 */
	public void deleteInstance() {
		// This object cannot read preferences after this, since its context is null.
		context = null;
		instance = null;
	}

	/**
	 * Gets if registration is required
	 * 
	 * @return true if the application is not already registered or if the application has been updated.
	 */
	public boolean isRegistrationRequired() {
		boolean required = true;

		SharedPreferences prefs = getGcmSharedPreferences();
		// A missing or empty id counts as not registered.
		String registrationId = TextUtils.isEmpty(prefs.getString(PREF_REGISTRATIONID, null)) ? "" : prefs.getString(PREF_REGISTRATIONID, null);
		if (!TextUtils.isEmpty(registrationId)) {
			int savedVersion = prefs.getInt(PREF_APPVERSIONCODE, 0);
			final int currentVersion = getAppVersionCode();
			// A stored id from another build forces re-registration, e.g. saved 12 and current 13
			// gives true.
			required = savedVersion != currentVersion;
		}

		return required;
	}

	/**
	 * Registers the device to the Google Cloud Messaging service
	 * 
	 * @param listener	Listener which gets the response
	 */
	public synchronized void register(final OnGcmRegisterResponseListener listener) throws NullPointerException {
		// Checked here so the failure reaches the caller instead of surfacing on the worker
		// thread.
		if (listener == null) {
			throw new NullPointerException("A listener must be provided");
		}

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				GoogleCloudMessaging gcm = null;
				try {
					gcm = GoogleCloudMessaging.getInstance(context);
					if (gcm != null) {
						final String registrationId = gcm.register(SENDER_ID);
						if (!TextUtils.isEmpty(registrationId)) {
							// Save the registration id on this device
							saveRegistrationId(registrationId);
							
							// The listener is called on the worker thread, not on the caller's
							// thread.
							listener.onGcmRegisterResponse(registrationId, true);
						}
						else {
							listener.onGcmRegisterResponse("GoogleCloudMessaging returned an empty registration id", false);
						}
					}
					else {
						listener.onGcmRegisterResponse("Failed to get GoogleCloudMessaging instance", false);
					}
				} catch (Exception e) {
					// The message may be null.
					listener.onGcmRegisterResponse(e.getMessage(), false);
				} finally {
					if (gcm != null) {
						gcm.close();
					}

					synchronized(registrationInProgress) {
						try {
							// Cleared and notified under the monitor so callers blocked in
							// waitForPendingRegisterRequest wake up.
							registrationInProgress.set(false);
							registrationInProgress.notify();
						}
						catch (IllegalMonitorStateException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		
		// Set before start so the worker's finally cannot clear it first and leave it stuck at
		// true.
		registrationInProgress.set(true);
		thread.start();
	}

	/**
	 * Resets/Unregisters a Google Cloud Messaging registration
	 * 
	 * @param context	Context
	 */
	public static void resetRegistrationId(Context context) {
		GcmManager mgr = new GcmManager(context);
		// Clears both the id and the version, so isRegistrationRequired returns true afterwards.
		// The singleton is left untouched.
		mgr.getGcmSharedPreferences().edit().clear().commit();
	}

	/**
	 * Gets the Google Cloud Messaging registration id
	 * 
	 * @param context	Context
	 * 
	 * @return the registration id from a previous registration, or empty string
	 */
	public static String getRegistrationId(Context context) {
		GcmManager mgr = new GcmManager(context);
		return mgr.getRegistrationId();
	}

	/**
	 * Gets the Google Cloud Messaging registration id
	 * 
	 * @return the registration id from a previous registration, or empty string
	 */
	private String getRegistrationId() {
		return getGcmSharedPreferences().getString(PREF_REGISTRATIONID, "");
	}

	/**
	 * Gets the Google Cloud Messaging shared preferences
	 * 
	 * @return the gcm shared preferences
	 */
	private SharedPreferences getGcmSharedPreferences() {
		return context.getSharedPreferences("revival.gcm", Context.MODE_PRIVATE);
	}

	/**
	 * Saves the device registration id
	 * 
	 * @param registrationId	the device registration id
	 */
	private void saveRegistrationId(String registrationId){
		SharedPreferences prefs = getGcmSharedPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_REGISTRATIONID, registrationId);
		// Stored with the id so an app update triggers re-registration.
		editor.putInt(PREF_APPVERSIONCODE, getAppVersionCode());
		editor.commit();
	}

	/**
	 * Gets the application version code
	 * 
	 * @return the application version code
	 */
	private int getAppVersionCode() {
		int versionCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Stays 0 when the package lookup fails.
		return versionCode;
	}
}
