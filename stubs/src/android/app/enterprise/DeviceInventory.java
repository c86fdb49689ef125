// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: device facts read from
// Android (the removable card is the second external storage) and the capture switches, kept in memory.
package android.app.enterprise;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class DeviceInventory extends Flags {
    private final Context context;

    DeviceInventory(Context context) {
        this.context = context.getApplicationContext();
    }

    private File sdCard() {
        File[] dirs = context.getExternalFilesDirs(null);
        return dirs.length > 1 ? dirs[1] : null;
    }

    public long getAvailableCapacityExternal() {
        File card = sdCard();
        return card != null ? card.getUsableSpace() : 0;
    }

    public long getTotalCapacityExternal() {
        File card = sdCard();
        return card != null ? card.getTotalSpace() : 0;
    }

    public String getSerialNumber() { return Build.SERIAL; }
    public boolean isCallingCaptureEnabled() { return is("callingCapture"); }
    public boolean enableCallingCapture(boolean enable) { return put("callingCapture", enable); }
    public boolean isSMSCaptureEnabled() { return is("smsCapture"); }
    public boolean enableSMSCapture(boolean enable) { return put("smsCapture", enable); }
}
