// Stand-in for Samsung's Knox 3 SDK (com.samsung.android.knox.application), which no registry serves: the same
// app control as the legacy SDK's on the same device.
package com.samsung.android.knox.application;

import android.content.Context;

public class ApplicationPolicy extends android.app.enterprise.ApplicationPolicy {
    public ApplicationPolicy(Context context) { super(context); }
}
