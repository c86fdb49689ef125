/*
 * Removes Exchange ActiveSync accounts through the Samsung enterprise device manager.
 * deleteAccount checks the account type, collects matching EAS accounts with getMatchingAccounts,
 * then deletes each one by id. Every failure, including its own validation errors, surfaces as a
 * RevivalException.
 */
package se.selmerex.revival.plugin.deployment.account;

import android.app.enterprise.Account;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.ExchangeAccountPolicy;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

import se.selmerex.revival.RevivalException;

class AccountAccessorAES extends AccountAccessor {

	protected AccountAccessorAES(Context context) {
		super(context);
	}
	
	private AccountDetail[] getMatchingAccounts(EnterpriseDeviceManager edm, String emailAddress, String accountName, String serverName, String userName) throws RevivalException {
		ArrayList<AccountDetail> matchedAccounts = new ArrayList<AccountDetail>();
		try {
			ExchangeAccountPolicy eap = edm.getExchangeAccountPolicy();
			Account[] accounts = eap.getAllEASAccounts();
			if (accounts != null && accounts.length > 0) {
                for (Account a : accounts) {
                    if (
                        (TextUtils.isEmpty(accountName) || accountName.equalsIgnoreCase(a.mDisplayName)) &&
                        (TextUtils.isEmpty(emailAddress) || emailAddress.equalsIgnoreCase(a.mEmailAddress)) &&
                        (TextUtils.isEmpty(serverName) || serverName.equalsIgnoreCase(a.mServerAddress)) &&
                        (TextUtils.isEmpty(userName) || userName.equalsIgnoreCase(a.mEasUser))
                    ) {
                        // Match
                        matchedAccounts.add(new AccountDetail(a.mId, a.mDisplayName));
                    }
                }
			}

			AccountDetail[] matchingAccountsAsArray = new AccountDetail[matchedAccounts.size()];
			matchedAccounts.toArray(matchingAccountsAsArray);
			return matchingAccountsAsArray;
		}
		catch (Exception e) {
			throw new RevivalException(e);
		}
	}
	
	@Override
	public void deleteAccount(String accountType, String emailAddress, String accountName, String serverName, String userName)
			throws RevivalException {
		// Only the type "activesync", in any case, is accepted, and this is checked before any
		// system service is used.
		if (TextUtils.isEmpty(accountType) || !accountType.equalsIgnoreCase("activesync")) {
			throw new RevivalException("Invalid or missing account type");
		}
		try {
			// The enterprise manager is looked up by its service name string and cast.
			EnterpriseDeviceManager edm = (EnterpriseDeviceManager)context.getSystemService("enterprise_policy");
			AccountDetail[] accountDetails = getMatchingAccounts(edm, emailAddress, accountName, serverName, userName);
			if (accountDetails.length > 0) {
				ExchangeAccountPolicy eap = edm.getExchangeAccountPolicy();
				boolean accountDeleted = false;
				for (AccountDetail ad : accountDetails) {
					if (eap.deleteAccount(ad.id))
						accountDeleted = true;
				}
				// Throws only when no deletion succeeded; if at least one of several matches was
				// deleted, the call returns normally.
				if (!accountDeleted) {
					throw new RevivalException("Failed to delete one or more accounts");
				}
			}
			else
				throw new RevivalException("No matching accounts found to delete");
		}
		catch (Exception e) {
			throw new RevivalException(e);
		}
	}


	/**
	 * Pairs an account id with its display name; only the id is used for deletion.
	 */
	private static class AccountDetail {

        private AccountDetail(int id, String accountName) {
            this.id = id;
            this.accountName = accountName;
        }

        public int id;
        public String accountName;
    }
}
