package se.selmerex.revival.plugin.deployment.kiosk;

import java.util.List;

/**
 * Encapsulates a set of kiosk settings to be passed on
 * to the platform-specific kiosk implementations.
 */
public class KioskSettings {
	
	/**
	 * Values for configType.
	 */
	static final int CONFIG_TYPE_ENABLE_KIOSK  = 1;
	static final int CONFIG_TYPE_DISABLE_KIOSK = 2;
	
	/**
	 * Defaults to disable, so a fresh object asks to leave kiosk mode.
	 */
	public int configType = CONFIG_TYPE_DISABLE_KIOSK;
	
	/* Raw info of the allowed apps.
	 */
	public List<String> allowedApps = null;
	public String kioskApp = "";
	public boolean allowHomeHwKey = true;
	public boolean allowOtherHwKeys = true;
	public boolean allowStatusbar = true;
	public boolean allowSystembar = true;
	public boolean allowNavigationBar = true;
	public boolean allowTaskManager = true;
	public boolean allowMultiWindowMode = true;
	public boolean allowAirCommandMode = true;
	public boolean allowAirViewMode = true;
	public boolean allowConfigWifi = false;
	public boolean allowConfigDateTime = false;
	public boolean stayAwake = false;
	/**
	 * Colors default to 0 and logoImage to null; the receiving implementation decides what those
	 * mean.
	 */
	public int backgroundColor = 0;
	public int textColor = 0;
	public byte[] logoImage = null;
	
}
