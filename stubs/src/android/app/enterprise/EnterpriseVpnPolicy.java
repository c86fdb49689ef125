// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: enterprise VPN
// connections, kept in memory.
package android.app.enterprise;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EnterpriseVpnPolicy {
    private final Map<String, EnterpriseVpnConnection> connections = new ConcurrentHashMap<>();

    public EnterpriseVpnConnection getEnterpriseVpnConnection(String type, String name) {
        return connections.get(type + "/" + name);
    }

    public boolean setEnterpriseVpnConnection(EnterpriseVpnConnection connection, String oldName) {
        if (oldName != null && connections.remove(connection.type + "/" + oldName) == null) {
            return false;
        }
        connections.put(connection.type + "/" + connection.name, connection);
        return true;
    }

    public boolean removeEnterpriseVpnConnection(String type, String name) {
        return connections.remove(type + "/" + name) != null;
    }

    /**
     * Only checks that the PKCS#12 data opens with the password; the SDK installs the certificate.
     */
    public boolean installClientCertificate(String type, byte[] pkcs12, String password) {
        return SecurityPolicy.isReadable("PKCS12", pkcs12, password);
    }
}
