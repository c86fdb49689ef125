/*
 * Deletes accounts on the device. newInstance returns the Knox-backed subclass when Samsung Knox
 * is available and otherwise this base class, whose deleteAccount always throws because removal is
 * unsupported without Knox.
 */
package se.selmerex.revival.plugin.deployment.account;

import android.content.Context;

import se.selmerex.revival.Compability;
import se.selmerex.revival.RevivalException;

public class AccountAccessor {

	protected Context context = null;
	
	protected AccountAccessor(Context context) {
		this.context = context;
	}
	
	public static AccountAccessor newInstance(Context context) throws RevivalException {
		AccountAccessor accountAccessor;
		if (Compability.isSamsungKnoxAvailable(context)) {
			accountAccessor = new AccountAccessorAES(context);
		}
    	else {
    		// No support for removing accounts without Knox
    		accountAccessor = new AccountAccessor(context);
    	}
		return accountAccessor;
	}
	
	/**
	 * All arguments are ignored, and every call ends in a RevivalException.
	 */
	public void deleteAccount(String accountType, String email, String account, String server, String user) throws RevivalException {
		throw new RevivalException("Removal of accounts not supported on this device");
	}
	
}
