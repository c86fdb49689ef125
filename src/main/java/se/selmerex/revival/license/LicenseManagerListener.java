package se.selmerex.revival.license;

/**
 * Listener which is notified on license manager events.
 */
public interface LicenseManagerListener {
	/**
	 * Called when a license is being activated
	 * 
	 * @param source	The instance which triggered the event
	 */
	void onActivatingLicense(LicenseManager source);

	/**
	 * Called when a license message is received from a license manager.
	 * Can be either an activation or a validation message
	 * 
	 * @param source		The instance which triggered the event
	 * @param messageType	Message type {@link LicenseManager#LICENSE_MESSAGE_ACTIVATION LICENSE_MESSAGE_ACTIVATION} or {@link LicenseManager#LICENSE_MESSAGE_VALIDATION LICENSE_MESSAGE_VALIDATION}
	 * @param successful	true if the license activation/validation was successful, otherwise false
	 * @param code			The returned result/error code
	 * @param details		Readable description of the error code, or empty string
	 * @param packageName	License type reported by the license manager (e.g "Knox Premium")
	 */
	void onLicenseMessage(LicenseManager source, int messageType, boolean successful, int code, String details, String packageName);
}
