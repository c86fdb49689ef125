/*
 * Base for mail client integrations: subclasses report their name and installation, initialize
 * within a timeout, then apply settings and license keys, raising failures as RevivalException.
 */
package se.selmerex.revival.plugin.deployment.mail;

import android.content.Context;

import se.selmerex.revival.RevivalException;

public abstract class MailClient {
	
	public final long DEFAULT_INIT_TIMEOUT = 20000; // 20 s
	
	protected Context context = null;
	
	
	protected MailClient (Context context) {
		this.context = context;
	}
	
	
	public abstract String getName();
	
	
	public String getDisplayName() {
		return getName();
	}
	

	public abstract boolean isInstalled();
	
	
	/**
	 * Delegates to the abstract overload, so subclasses implement only the timed version.
	 */
	public void initialize() throws RevivalException {
		initialize(DEFAULT_INIT_TIMEOUT);
	}
	
	
	public abstract void initialize(long timeout) throws RevivalException;
	
	
	public abstract void applyConfiguration(MailSettings configSettings) throws RevivalException;
	
	
	public abstract void notifyConfiguration(MailSettings configSettings) throws RevivalException;
	
	
	/**
	 * Passes null extra info to the two-argument overload.
	 */
	public void applyLicenseKey(String key) throws RevivalException {
		applyLicenseKey(key, null);
	}
	
	
	public abstract void applyLicenseKey(String key, String extraInfo) throws RevivalException;
	
}
