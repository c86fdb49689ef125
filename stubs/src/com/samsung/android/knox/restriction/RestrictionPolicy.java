// Stand-in for Samsung's Knox 3 SDK (com.samsung.android.knox.restriction), which no registry serves: the legacy
// SDK's restrictions of the same device plus the Knox 3 ones, kept in memory.
package com.samsung.android.knox.restriction;

public class RestrictionPolicy extends android.app.enterprise.RestrictionPolicy {
    public boolean isDataSavingAllowed() { return is("dataSaving"); }
    public boolean allowDataSaving(boolean allow) { return put("dataSaving", allow); }
    public boolean isPowerSavingModeAllowed() { return is("powerSavingMode"); }
    public boolean allowPowerSavingMode(boolean allow) { return put("powerSavingMode", allow); }
}
