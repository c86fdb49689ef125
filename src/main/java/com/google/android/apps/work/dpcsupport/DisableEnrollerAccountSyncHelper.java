package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncAdapterType;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper that disables syncing of enroller accounts.
 */
public class DisableEnrollerAccountSyncHelper {

    // This prevents syncing of an account.
    static final int NOT_SYNCABLE = 0;

    private final AccountManager accountManager;
    private final DevicePolicyManagerHelper devicePolicyManagerHelper;

    /**
     *
     * @param context Application context.
     */
    public DisableEnrollerAccountSyncHelper(Context context) {
        accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        devicePolicyManagerHelper = new DevicePolicyManagerHelper(context);
    }

    /**
     * Attempts to disable syncing enroller accounts on the device. Enroller accounts are the
     * accounts of type "com.google" whose names contain no "@". Can only disable syncing if this
     * application is the device owner.
     */
    public void disableSyncIfNecessary() {
        // Only a device owner proceeds, so a profile owner returns without touching any account.
        if (!shouldDisableSync()) {
            return;
        }

        List<Account> enrollerAccounts = getEnrollerAccounts();
        // If there are no non-email-containing accounts, don't attempt to make any changes.
        if (enrollerAccounts.isEmpty()) {
            return;
        }
        Log.i("dpcsupport", "Attempt to disable sync of enroller accounts");

        // Disassociate the enroller account from all associated sync adapters.
        for (SyncAdapterType type : ContentResolver.getSyncAdapterTypes()) {
            if (!"com.google".equals(type.accountType)) {
                continue;
            }
            for (Account enrollerAccount : enrollerAccounts) {
                Log.i("dpcsupport",
                        String.format("Disabling account %s from syncing %s",
                        enrollerAccount.name, type.authority));
                ContentResolver.setIsSyncable(enrollerAccount, type.authority,
                        DisableEnrollerAccountSyncHelper.NOT_SYNCABLE);
            }
        }
    }

    private boolean shouldDisableSync() {
        return devicePolicyManagerHelper.isDeviceOwner();
    }

    private List<Account> getEnrollerAccounts() {
        Account[] accounts = accountManager.getAccountsByType("com.google");

        List<Account> enrollerAccounts = new ArrayList<>();
        for (Account account : accounts) {
            // Names containing "@" keep syncing and are only logged.
            if (account.name.contains("@")) {
                // Accounts with an email-like name are not treated as enroller accounts.
                final String message = "Unexpected account on device: ";
                String accountName = account.name;
                Log.w("dpcsupport",
                        accountName.length() != 0 ? message.concat(accountName) : new String
                                (message));
            } else {
                enrollerAccounts.add(account);
            }
        }

        return enrollerAccounts;
    }
}
