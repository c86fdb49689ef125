// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: an APN.
package android.app.enterprise;

public class ApnSettings {
    public long id;
    public String name, apn, mcc, mnc, mmsc, mmsPort, mmsProxy, proxy, server, user, password, type;
    public int port, authType;
}
