// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: roaming settings, kept
// in memory.
package android.app.enterprise;

public class RoamingPolicy extends Flags {
    public boolean isRoamingDataEnabled() { return is("data"); }
    public boolean setRoamingData(boolean allow) { return put("data", allow); }
    public boolean isRoamingSyncEnabled() { return is("sync"); }
    public boolean setRoamingSync(boolean allow) { return put("sync", allow); }
    public boolean isRoamingVoiceCallsEnabled() { return is("voiceCalls"); }
    public boolean setRoamingVoiceCalls(boolean allow) { return put("voiceCalls", allow); }
}
