// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: VPN profiles and the
// user's VPN permissions, kept in memory.
package android.app.enterprise;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VpnPolicy extends Flags {
    private final Map<String, VpnAdminProfile> profiles = new ConcurrentHashMap<>();

    public String[] getVpnList() { return profiles.keySet().toArray(new String[0]); }

    public boolean createProfile(VpnAdminProfile profile) {
        if (profile.profileName == null || profile.vpnType == null) {
            return false;
        }
        profiles.put(profile.profileName, profile);
        return true;
    }

    public void deleteProfile(String profileName) { profiles.remove(profileName); }
    /**
     * Only reports whether the profile exists; no profile is made always-on, unlike the Knox SDK,
     * which sets it as the always-on VPN.
     */
    public boolean setAlwaysOnProfile(String profileName) { return profiles.containsKey(profileName); }
    public boolean isOnlySecureConnectionsAllowed() { return is("onlySecureConnections"); }
    public boolean allowOnlySecureConnections(boolean allow) { return put("onlySecureConnections", allow); }
    public boolean isUserAddProfilesAllowed() { return is("userAddProfiles"); }
    public boolean allowUserAddProfiles(boolean allow) { return put("userAddProfiles", allow); }
    public boolean isUserChangeProfilesAllowed() { return is("userChangeProfiles"); }
    public boolean allowUserChangeProfiles(boolean allow) { return put("userChangeProfiles", allow); }
    public boolean isUserSetAlwaysOnAllowed() { return is("userSetAlwaysOn"); }
    public boolean allowUserSetAlwaysOn(boolean allow) { return put("userSetAlwaysOn", allow); }
}
