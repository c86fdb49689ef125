// Stand-in for Samsung's Knox SDK (android.app.enterprise.kioskmode), which no registry serves: kiosk mode of a
// plain device, kept in the app's preferences; as on the device, the result of enabling or disabling arrives as
// a broadcast.
package android.app.enterprise.kioskmode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class KioskMode {
    private static final List<Integer> HARDWARE_KEYS = Arrays.asList(KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_APP_SWITCH, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_VOLUME_UP,
            KeyEvent.KEYCODE_VOLUME_DOWN);
    private final Context context;
    private final SharedPreferences state;

    private KioskMode(Context context) {
        this.context = context.getApplicationContext();
        state = context.getSharedPreferences("android.app.enterprise.kioskmode", Context.MODE_PRIVATE);
    }

    public static KioskMode getInstance(Context context) { return new KioskMode(context); }
    public boolean isKioskModeEnabled() { return getKioskHomePackage() != null; }
    public String getKioskHomePackage() { return state.getString("home", null); }
    public void enableKioskMode() { enableKioskMode("com.sec.android.kiosk"); }

    public void enableKioskMode(String homePackage) {
        reply("edm.intent.action.enable.kiosk.mode.result", isKioskModeEnabled() ? -1 : 0, homePackage);
    }

    public void disableKioskMode() { reply("edm.intent.action.disable.kiosk.mode.result", 0, null); }

    /**
     * Only the stored home package changes; no kiosk launcher is put in place as the Knox SDK
     * does.
     */
    private void reply(String action, int result, String homePackage) {
        if (result == 0) {
            state.edit().putString("home", homePackage).commit();
        }
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName())
                .putExtra("edm.intent.extra.kiosk.mode.result", result));
    }

    public List<Integer> getHardwareKeyList() { return new ArrayList<>(HARDWARE_KEYS); }

    public List<Integer> getAllBlockedHardwareKeys() {
        List<Integer> blocked = new ArrayList<>();
        for (String key : state.getStringSet("blocked", new HashSet<>())) {
            blocked.add(Integer.valueOf(key));
        }
        return blocked;
    }

    /**
     * Keys are only recorded in preferences and none is blocked, whereas the Knox SDK stops the
     * device from acting on them.
     */
    public List<Integer> allowHardwareKeys(List<Integer> keys, boolean allow) {
        Set<String> blocked = new HashSet<>(state.getStringSet("blocked", new HashSet<>()));
        for (Integer key : keys) {
            if (allow) {
                blocked.remove(key.toString());
            } else {
                blocked.add(key.toString());
            }
        }
        state.edit().putStringSet("blocked", blocked).commit();
        return keys;
    }

    /**
     * These calls change nothing and return true, while the Knox SDK wipes recent tasks, clears
     * notifications, hides the bars and switches the named modes on the device.
     */
    public boolean wipeRecentTasks() { return true; }
    public boolean clearAllNotifications() { return true; }
    public boolean allowTaskManager(boolean allow) { return true; }
    public boolean hideSystemBar(boolean hide) { return true; }
    public boolean hideNavigationBar(boolean hide) { return true; }
    public boolean hideStatusBar(boolean hide) { return true; }
    public boolean allowMultiWindowMode(boolean allow) { return true; }
    public boolean allowAirCommandMode(boolean allow) { return true; }
    public boolean allowAirViewMode(boolean allow) { return true; }
}
