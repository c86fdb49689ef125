// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: Exchange accounts kept in
// memory; the settings with nothing to read them back are accepted.
package android.app.enterprise;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class ExchangeAccountPolicy {
    private final Map<Integer, Account> accounts = new ConcurrentSkipListMap<>();
    private int lastId;

    /**
     * Keeps only the display name, address, server host and user, dropping the other arguments,
     * whereas the SDK creates an Exchange account on the device from all of them.
     */
    public synchronized long addNewAccount(String displayName, String emailAddress, String user, String domain,
            int syncLookback, int syncInterval, boolean isDefault, String senderName, String protocolVersion,
            String signature, boolean emailNotification, boolean vibrate, String serverHost, boolean useSSL,
            boolean useTLS, boolean acceptAllCertificates, String password, String certificatePath) {
        Account account = new Account();
        account.mId = ++lastId;
        account.mDisplayName = displayName;
        account.mEmailAddress = emailAddress;
        account.mServerAddress = serverHost;
        account.mEasUser = user;
        accounts.put(account.mId, account);
        return account.mId;
    }

    public long addNewAccount(String displayName, String emailAddress, String user, String domain, int syncLookback,
            int syncInterval, boolean isDefault, String senderName, String protocolVersion, String signature,
            boolean emailNotification, boolean vibrate, String serverHost, boolean useSSL, boolean useTLS,
            boolean acceptAllCertificates, String password, String certificatePath, int peakStartTime,
            int peakEndTime, int peakDays, int offPeakSyncSchedule, int roamingSyncSchedule, int retrievalSize,
            int emailBodyTruncationSize, int calendarSyncLookback, boolean syncEmail, int syncContacts,
            int syncCalendar, byte[] certificateData, String certificatePassword) {
        return addNewAccount(displayName, emailAddress, user, domain, syncLookback, syncInterval, isDefault,
                senderName, protocolVersion, signature, emailNotification, vibrate, serverHost, useSSL, useTLS,
                acceptAllCertificates, password, certificatePath);
    }

    public Account[] getAllEASAccounts() { return accounts.values().toArray(new Account[0]); }
    public boolean deleteAccount(long id) { return accounts.remove((int) id) != null; }

    public long setAccountName(String name, long id) {
        Account account = accounts.get((int) id);
        if (account == null) {
            return -1;
        }
        account.mDisplayName = name;
        return id;
    }

    public void setAsDefaultAccount(long id) {}
    public void setSignature(String signature, long id) {}
    public void setPassword(String password, long id) {}
    public void setPastDaysToSync(int days, long id) {}
    public void setSenderName(String senderName, long id) {}
    public void setClientAuthCert(byte[] certificateData, String password, long id) {}
    public void setSSL(boolean useSSL, long id) {}
    public void setDataSyncs(boolean calendar, boolean contacts, boolean tasks, boolean notes, long id) {}
    public void setSyncPeakTimings(int peakDays, int peakStartTime, int peakEndTime, long id) {}
    public void setSyncSchedules(int peakSchedule, int offPeakSchedule, int roamingSchedule, long id) {}
    /**
     * Sends nothing here; the SDK broadcasts that the accounts changed.
     */
    public void sendAccountsChangedBroadcast() {}
}
