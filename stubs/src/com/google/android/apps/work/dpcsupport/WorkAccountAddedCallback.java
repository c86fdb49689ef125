// Stand-in for WorkAccountAddedCallback of Google's DPC support library, which no registry serves: the result of
// AndroidForWorkAccountSupport.addAndroidForWorkAccount.
package com.google.android.apps.work.dpcsupport;

import android.accounts.Account;

public abstract class WorkAccountAddedCallback {
    public enum Error {
        ACCOUNT_NOT_ADDED,
        EXCEPTION_ADDING_ACCOUNT
    }

    public abstract void onAccountReady(Account account, String deviceHint);

    public abstract void onFailure(Error error);
}
