/*
 * Configures an Exchange account in the Samsung email client through the enterprise
 * ExchangeAccountPolicy. applyConfiguration validates and normalizes the settings, then looks up
 * an existing account by display name or email. It either creates a new account or updates the
 * found one field by field. After a creation it registers itself as an AccountManager listener.
 * onAccountsUpdated waits for the Exchange account to appear and, if it was absent at first, runs
 * applyConfiguration again on a worker thread so the update path fills in the remaining settings.
 */
package se.selmerex.revival.plugin.deployment.mail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.ExchangeAccountPolicy;
import android.content.Context;
import android.text.ClipboardManager;
import android.text.TextUtils;

import se.selmerex.revival.Compability;
import se.selmerex.revival.ResourceLocator;
import se.selmerex.revival.RevivalException;
import se.selmerex.revival.UserInteract;
import se.selmerex.util.Util;

public class SamsungClientAES extends MailClient implements OnAccountsUpdateListener {
	
	public final static String CLIENT_NAME = "native";
	private final static String DISPLAY_NAME = "Samsung Native Email Client";
	
	/**
	 * Created on the first getInstance call with that call's context; later contexts are ignored.
	 */
	private static SamsungClientAES instance = null;
	
	/**
	 * The last settings passed to applyConfiguration, reused by onAccountsUpdated to re-apply
	 * them.
	 */
	private MailSettings mailSettings = null;
	private AccountManager accountManager = null;
	/**
	 * Set once a listener callback has not yet seen the account. It tells onAccountsUpdated to
	 * re-apply the settings when the account shows up.
	 */
	private boolean refreshAccount = false;
	
	
	private SamsungClientAES (Context context) {
		super(context);
	}
	
	
	public static SamsungClientAES getInstance(Context context) {
		if (instance == null) {
			instance = new SamsungClientAES(context);
		}
		return instance;
	}
	
	
	public static SamsungClientAES createInstance(Context context) {
		return getInstance(context);
	}
	
	
	@Override
	public String getName() {
		return CLIENT_NAME;
	}
	
	
	@Override
	public final String getDisplayName() {
		return DISPLAY_NAME;
	}
	
	
	/**
	 * Always returns true.
	 */
	@Override
	public boolean isInstalled () {
		return true;
	}
	
	
	/**
	 * Nothing to be done for Samsung AES.
	 */
	@Override
	public void initialize(long timeout) throws RevivalException {
	}
	
	
	@Override
	public void applyConfiguration(MailSettings configSettings)
			throws RevivalException {
		this.mailSettings = configSettings;
		
		try {
			boolean isUpdate = false;
			
			if (TextUtils.isEmpty(mailSettings.email)) {
				throw new RevivalException("Email address must be supplied");
			}
			if (TextUtils.isEmpty(mailSettings.userId)) {
				throw new RevivalException("User id must be supplied");
			}
			
			/* Adjustments and extracting of some fields and variables.
			 * 
			 */
			String domain = mailSettings.domain != null ? mailSettings.domain : "";
			String password = mailSettings.password != null ? mailSettings.password : "";
			// Account and sender names fall back to the email address, and the other optional
			// strings fall back to empty.
			String accountName = mailSettings.accountName != null ? mailSettings.accountName : mailSettings.email;
			String senderName = (mailSettings.senderName != null) ? mailSettings.senderName : mailSettings.email;
			String signature = mailSettings.signature != null ? mailSettings.signature : "";
			String certPassword = mailSettings.certificatePassword != null ? mailSettings.certificatePassword : "";
			
			// Rewrites peakFrequency and offPeakFrequency on the caller's MailSettings object
			// itself.
			adjustSyncSchedules(mailSettings);
			
			// Sync from time will be the minute of the day
			int fromSyncTime = ((mailSettings.peakStartTime & 0xFF) * 60) + ((mailSettings.peakStartTime >> 16) & 0xFF);
			int toSyncTime = ((mailSettings.peakEndTime & 0xFF) * 60) + ((mailSettings.peakEndTime >> 16) & 0xFF);
			int syncWhenRoaming = mailSettings.syncWhenRoaming ? 1 : 0;
			int bodyTruncationSize = adjustEmailBodyTruncation(mailSettings.emailBodyTruncation);
			boolean isPreIceCreamSandwich = !Compability.isIceCreamSandwichOrLater();
			
			EnterpriseDeviceManager edm = (EnterpriseDeviceManager)context.getSystemService("enterprise_policy");
			ExchangeAccountPolicy sapol = edm.getExchangeAccountPolicy();
			// A result of -1 means no existing account matched; a matched account skips
			// addNewAccount and takes the update path.
			long accId = findAccountByName(sapol, accountName, mailSettings.email);			
			
			if (accId == -1) {
				// New account
				if (isPreIceCreamSandwich) {
					// The older overload takes no sync timing, schedule or truncation arguments,
					// so the timing and schedule values are set through separate calls after
					// creation below.
					accId = sapol.addNewAccount(accountName, mailSettings.email,
							mailSettings.userId, domain, mailSettings.emailAgeFilter,
							mailSettings.peakFrequency, mailSettings.isDefault,
							senderName, "12.0", signature, true, false,
							mailSettings.server, mailSettings.useSSL, mailSettings.useSSL,
							mailSettings.allowAnyServerCert, password, null); // Last null for certificate
					
				} else {
					accId = sapol.addNewAccount(accountName, mailSettings.email,
							mailSettings.userId, domain, mailSettings.emailAgeFilter,
							mailSettings.peakFrequency, mailSettings.isDefault,
							senderName, "12.0", signature, true, false,
							mailSettings.server, mailSettings.useSSL, mailSettings.useSSL,
							mailSettings.allowAnyServerCert, password, null, fromSyncTime, toSyncTime, mailSettings.peakDays,
							mailSettings.offPeakFrequency, syncWhenRoaming, 0,
							bodyTruncationSize, mailSettings.calendarAgeFilter, true,
							mailSettings.contactsEnabled ? 1 : 0, mailSettings.calendarEnabled ? 1 : 0,
							mailSettings.certificateData, certPassword);
				}
			} else {
				// Existing account update
				isUpdate = true;
			}
			
			// Also covers a negative id returned by addNewAccount.
			if (accId < 0) {
				throw new RevivalException("Failed to " + (isUpdate ? "update" : "create") + " Exchange account");
			}
			// Written back so callers can read the account id.
			mailSettings.accountId = accId;
			
			try {
				// Failures here are ignored so they cannot abort the configuration.
				ClipboardManager clipboard = (ClipboardManager)context.getSystemService("clipboard");
				clipboard.setText(mailSettings.userId);
			} catch (Exception ex) {
			}
			
			sapol.setDataSyncs(mailSettings.calendarEnabled, mailSettings.contactsEnabled,
					mailSettings.tasksEnabled, mailSettings.notesEnabled, accId);
			// Newer devices passed timings and schedules to addNewAccount instead.
			if (isPreIceCreamSandwich) {
				sapol.setSyncPeakTimings(mailSettings.peakDays, fromSyncTime, toSyncTime, accId);
				sapol.setSyncSchedules(mailSettings.peakFrequency, mailSettings.offPeakFrequency, syncWhenRoaming, accId);
			}
			
			if (isUpdate) {
				sapol.setAccountName(accountName, accId);
				if (mailSettings.isDefault) {
					sapol.setAsDefaultAccount(accId);
				}
				sapol.setSignature(signature, accId);
				// An empty password is not sent, so the account keeps its stored one.
				if (password.length() > 0) {
					sapol.setPassword(password, accId);
				}
				sapol.setPastDaysToSync(mailSettings.emailAgeFilter, accId);
				if (senderName.length() > 0) {
					sapol.setSenderName(senderName, accId);
				}
				if (mailSettings.certificateData != null) {
					sapol.setClientAuthCert(mailSettings.certificateData, certPassword, accId);
				}
				sapol.setSSL(mailSettings.useSSL, accId);
				
			} else {
				/* Set up a listener that re-applies the configuration once the new
				 * account has been created. The listener will be de-registered 
				 * when the account is found.
				 */
				try {
					// Registering with updateImmediately true makes AccountManager call
					// onAccountsUpdated right away with the current accounts. That call sets
					// refreshAccount if the new account is not listed yet.
					accountManager = AccountManager.get(context);
					accountManager.addOnAccountsUpdatedListener(this, null, true);
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
			}
			
			sapol.sendAccountsChangedBroadcast();
			
			// The notification is shown only for a new account and only when the settings allow
			// UI.
			if (!isUpdate && !mailSettings.suppressUI) {
				UserInteract.setNotification(context, UserInteract.ID_MAIL_CONFIGURE,
						ResourceLocator.getString(context, "email_configuration"),
						ResourceLocator.getString(context, "email_configuration_ready"),
						0, // Flags
						Util.getMainActivityAsIntent(context, "com.android.email"));
			}
			
		} catch (Exception ex) {
			// Validation failures and errors from the policy calls all surface as a
			// RevivalException.
			throw new RevivalException(ex);
		}
	}
	
	
	/**
	 * The id string must parse as a long, or a NumberFormatException propagates. A false result
	 * from deleteAccount becomes a RevivalException.
	 */
	public void removeAccount(String accountId) throws RevivalException {
		EnterpriseDeviceManager edm = (EnterpriseDeviceManager)context.getSystemService("enterprise_policy");
		if (!edm.getExchangeAccountPolicy().deleteAccount(Long.parseLong(accountId))) {
			throw new RevivalException("Failed to remove Exchange account " + accountId);
		}
	}
	
	
	@Override
	public void notifyConfiguration(MailSettings configSettings)
			throws RevivalException {
	}
	
	
	@Override
	public void applyLicenseKey(String licenseKey, String extraInfo)
			throws RevivalException {
	}
	
	
	@Override
	public void onAccountsUpdated(Account[] accounts) {
		boolean accountFound = false;
		
		// An Exchange account counts as found only when its name equals the configured email,
		// compared case-sensitively.
		if ((mailSettings != null) && (accounts != null)) {
			String emailAddress = mailSettings.email;
			for (Account account : accounts) {
				if (account.type.equals("com.android.exchange") && 
						account.name.equals(emailAddress)) {
					accountFound = true;
					break;
				}
			}
		}
		
		if (accountFound) {
			if (accountManager != null) {
				// Deregistering on the first match stops later account changes from triggering
				// further re-applies.
				accountManager.removeOnAccountsUpdatedListener(this);
				accountManager = null;
			}
			if (refreshAccount && (mailSettings != null)) {
				new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// After a 500 ms pause, applyConfiguration finds the now existing
								// account and takes the update path.
								Thread.sleep(500);
								applyConfiguration(mailSettings);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}).start();
			}
		} else {
			refreshAccount = true;
		}
	}
	
	
	
	/* Private utility functions */
	
	
	private long findAccountByName (ExchangeAccountPolicy sapol, String accountName, String eMailAddress) {
		// Returns the first account whose display name or email matches, ignoring case; null
		// inputs compare as empty.
		long accId = -1;
		
		accountName = accountName != null ? accountName : "";
		eMailAddress = eMailAddress != null ? eMailAddress : "";
		
		android.app.enterprise.Account[] accounts = sapol.getAllEASAccounts();
		if (accounts != null) {
			for (android.app.enterprise.Account account : accounts) {
				if (((account.mDisplayName != null) && account.mDisplayName.equalsIgnoreCase(accountName)) ||
					((account.mEmailAddress != null) && account.mEmailAddress.equalsIgnoreCase(eMailAddress))) {
					accId = account.mId;
					break;
				}
			}
		}
		return accId;
	}
	
	
	/* Rounds each non-negative sync interval down to a legal value,
	 * with 5 as the smallest. */
	private void adjustSyncSchedules (MailSettings mailSet) {
		// Negative values, such as the -2 default, are copied back unchanged. Example: 100 becomes
		// 60, 800 becomes 720 and 3 becomes 5.
		int[] syncIntervals = {mailSet.peakFrequency, mailSet.offPeakFrequency};
		
		for (int i=0; i < syncIntervals.length; i++) {
			int si = syncIntervals[i];
			if (si >= 0) {
				if (si >= 720) {
					si = 720;
				} else if (si >= 240) {
					si = 240;
				} else if (si >= 60) {
					si = 60;
				} else if (si >= 15) {
					si = 15;
				} else {
					si = 5;
				}
				syncIntervals[i] = si;
			}
		}
		mailSet.peakFrequency = syncIntervals[0];
		mailSet.offPeakFrequency = syncIntervals[1];
	}
	
	
	/**
	 * Maps only exact sizes to an index: 0 gives 0, 512 gives 1, and so on up to 102400, which
	 * gives 8. Any other value, such as 4096, gives 9.
	 */
	private int adjustEmailBodyTruncation (int emailBodyTruncation) {
		int result = 0;
		
		switch (emailBodyTruncation) {
		case 0: result = 0; break;
		case 512: result = 1; break;
		case 1024: result = 2; break;
		case 2048: result = 3; break;
		case 5120: result = 4; break;
		case 10240: result = 5; break;
		case 20480: result = 6; break;
		case 51200: result = 7; break;
		case 102400: result = 8; break;
		default: result = 9; break;
		}
		
		return result;
	}
	
}
