// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: an enterprise VPN
// (AnyConnect) connection.
package android.app.enterprise;

public class EnterpriseVpnConnection {
    public String name, host, type, certCommonName;
    public byte[] certHash;
    private String certAuthMode;

    public void setCertAuthMode(String mode) { certAuthMode = mode; }
}
