/*
 * Base class for an enforceable policy: it keeps a lifecycle state, derives a numeric id from its
 * name, and supplies default notification text and callback handling. Subclasses implement
 * enforce, drop and the naming and text methods, and record outcomes through setEnforced and
 * setDropped, which both go through setState.
 */
package se.selmerex.revival.plugin.policyenforcement;

public abstract class Policy {
	public static final int STATE_UNKNOWN = 0;
	public static final int STATE_NOT_ENFORCED = 1;
	public static final int STATE_ENFORCED = 2;
	public static final int STATE_DROPPED = 3;
	public static final int STATE_INVALID = 4;
	
	protected static final int ENFORCE_INTERVAL_DEFAULT = 10 * 60 * 1000;
	protected static final int ENFORCE_INTERVAL_CRITICAL = 3000;
	protected static final int ENFORCE_ELAPSED_BEFORE_CRITICAL = 60 * 60 * 1000;

	public static final int NOTIFY_CODE_UNKNOWN = 0;
	public static final int NOTIFY_CODE_ENFORCE = 1;
	public static final int NOTIFY_CODE_USER_PRESENT = 2;
	public static final int NOTIFY_CODE_ALERT_DIALOG = 3;
	protected static final int NOTIFY_CODE_PRIVATE_BASE = 0xFF;

	protected IPolicyManager policyManager = null;
	protected int state = STATE_UNKNOWN;
	
	public Policy(IPolicyManager policyManager) {
		this.policyManager = policyManager;
	}
	
	/**
	 * Once a policy is STATE_INVALID its state is frozen, so later setEnforced or setDropped calls
	 * are ignored.
	 */
	private void setState(int state) {
		if (this.state != Policy.STATE_INVALID) this.state = state;
	}

	public boolean isDropped() {
		return (this.state == Policy.STATE_DROPPED);
	}

	public boolean isEnforced() {
		return (this.state == Policy.STATE_ENFORCED);
	}
	
	public boolean isActive() {
		return (this.state == Policy.STATE_ENFORCED || this.state == Policy.STATE_NOT_ENFORCED); 
	}

	public int getState() {
		return this.state;
	}
	
	protected void setEnforced(boolean enforced) {
		this.setState(enforced ? Policy.STATE_ENFORCED : Policy.STATE_NOT_ENFORCED); 
	}

	protected void setDropped() {
		this.setState(Policy.STATE_DROPPED);
	}

	/**
	 * A policy should be dropped whenever the manager reports that Revival is not registered.
	 */
	public boolean shouldDrop() {
		return !this.policyManager.isRevivalRegistered();
	}
	
	public abstract boolean enforce();  // Must be implemented.
	
	public abstract boolean drop();  // Must be implemented.

	public abstract String getName();  // Must be implemented.
	
	/**
	 * Adds each name byte XOR 0xff onto 0xffff plus the byte count; for "AB" (65, 66) that is
	 * 65537 + 190 + 189 = 65916. Bytes above 127 are sign-extended and add negative terms.
	 */
	public int getUniqueId() {
		byte[] nameBytes = this.getName().getBytes();
		int u = 0xffff + nameBytes.length; 
		for (int i = 0; i < nameBytes.length; i++) u += (nameBytes[i] ^ 0xff); 
		return u;
	}

	public String getTickerText() {
		return "Snow - Policy Request";  // Could be overridden.
	}

	public abstract String getTitle();  // Must be implemented.

	public abstract String getNotificationText();  // Must be implemented.
	
	/**
	 * By default every callback, whatever its code or result, simply reruns enforce.
	 */
	public void onCallback(int notifyCode, int result, long duration) {  // Can be overridden.
		this.enforce();
	}

	public boolean isCritical() {
		return false;
	}
	
	public void setInvalid() {
		this.setState(Policy.STATE_INVALID);
	}
	
	public boolean isValid() {
		return (this.state != Policy.STATE_INVALID);
	}
}
