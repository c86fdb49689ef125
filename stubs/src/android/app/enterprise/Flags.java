// Part of the stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: the on/off
// state of a policy, kept in memory; a fresh device allows everything.
package android.app.enterprise;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

abstract class Flags {
    private final Map<String, Boolean> flags = new ConcurrentHashMap<>();

    protected boolean is(String key) { return flags.getOrDefault(key, true); }

    protected boolean put(String key, boolean value) {
        flags.put(key, value);
        return true;
    }
}
