package se.selmerex.revival.license;

/**
 * Base class for license managers.
 */
public abstract class LicenseManager {
	/**
	 * Unknown license message type
	 */
	public static final int LICENSE_MESSAGE_UNKNOWN = 0;
	/**
	 * License activation message type
	 */
	public static final int LICENSE_MESSAGE_ACTIVATION = 1;
	/**
	 * License validation message type
	 */
	public static final int LICENSE_MESSAGE_VALIDATION = 2;
	
	/**
	 * Constructor
	 */
	public LicenseManager() {
	}
	
	/**
	 * Gets the name of the license manager
	 * 
	 * @return		name of the license manager
	 */
	public abstract String getName();
}
