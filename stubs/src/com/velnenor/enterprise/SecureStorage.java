// Stand-in for the Sony-like enterprise SDK (com.velnenor.enterprise), which no registry serves: the memory
// card's encryption switch, kept in the app's preferences; wiping empties the part of the card the app can reach.
package com.velnenor.enterprise;

import android.content.ComponentName;
import android.content.Context;

import java.io.File;

public class SecureStorage extends Store {
    public SecureStorage(Context context) { super(context); }
    public boolean getSdcardEncryption(ComponentName admin) { return is("sdcardEncryption"); }

    public int setSdcardEncryption(ComponentName admin, boolean enable) {
        put("sdcardEncryption", enable);
        return 0;
    }

    public int getSdcardEncryptionStatus() { return is("sdcardEncryption") ? 1 : 0; }

    public void wipeExternalSdCard(ComponentName admin) {
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs.length > 1 && dirs[1] != null) {
            delete(dirs[1]);
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
