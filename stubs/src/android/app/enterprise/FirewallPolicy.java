// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: firewall rules and the URL
// filter, kept in memory; proxy settings are accepted.
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirewallPolicy extends Flags {
    private final List<String> allowRules = new CopyOnWriteArrayList<>(), denyRules = new CopyOnWriteArrayList<>(),
            urlFilter = new CopyOnWriteArrayList<>();

    private static boolean replace(List<String> list, List<String> values) {
        list.clear();
        list.addAll(values);
        return true;
    }

    /**
     * Rules are only stored here; the SDK applies them to the device's iptables.
     */
    public List<String> getIptablesAllowRules() { return new ArrayList<>(allowRules); }
    public boolean setIptablesAllowRules(List<String> rules) { return replace(allowRules, rules); }

    public boolean cleanIptablesAllowRules() {
        allowRules.clear();
        return true;
    }

    public List<String> getIptablesDenyRules() { return new ArrayList<>(denyRules); }
    public boolean setIptablesDenyRules(List<String> rules) { return replace(denyRules, rules); }

    public boolean cleanIptablesDenyRules() {
        denyRules.clear();
        return true;
    }

    public boolean getIptablesOption() { return !is("iptablesOff"); }
    public boolean setIptablesOption(boolean enable) { return put("iptablesOff", !enable); }
    public List<String> getURLFilterList() { return new ArrayList<>(urlFilter); }
    public boolean setURLFilterList(List<String> urls) { return replace(urlFilter, urls); }
    /**
     * Only records the switch and nothing filters URLs here; the SDK blocks the listed URLs when
     * enabled.
     */
    public boolean setURLFilterEnabled(boolean enable) { return put("urlFilter", enable); }
    public boolean setGlobalProxy(String host, int port, List<String> exclusions) { return true; }
    public boolean clearGlobalProxyEnable() { return true; }
    public boolean setIptablesProxyRules(String host, String port) { return true; }
    public boolean setIptablesProxyOption(boolean enable) { return true; }
}
