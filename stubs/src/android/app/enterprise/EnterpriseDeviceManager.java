// Stand-in for Samsung's Knox SDK (android.app.enterprise), which no registry serves: one plain device of the
// newest SDK level whose policies keep in memory what the agent sets. A test registers it as the system service
// "enterprise_policy". The Knox 3 policies (com.samsung.android.knox) subclass two of them, so both SDKs act on
// the same device.
package android.app.enterprise;

import android.content.Context;

public class EnterpriseDeviceManager extends Flags {
    public static final String ENTERPRISE_POLICY_SERVICE = "enterprise_policy";

    public enum EnterpriseSdkVersion {
        ENTERPRISE_SDK_VERSION_2, ENTERPRISE_SDK_VERSION_2_1, ENTERPRISE_SDK_VERSION_2_2, ENTERPRISE_SDK_VERSION_3,
        ENTERPRISE_SDK_VERSION_4, ENTERPRISE_SDK_VERSION_4_0_1, ENTERPRISE_SDK_VERSION_4_1, ENTERPRISE_SDK_VERSION_5,
        ENTERPRISE_SDK_VERSION_5_1, ENTERPRISE_SDK_VERSION_5_2
    }

    private final ApplicationPolicy applicationPolicy;
    private final RestrictionPolicy restrictionPolicy = new com.samsung.android.knox.restriction.RestrictionPolicy();
    private final PhoneRestrictionPolicy phoneRestrictionPolicy = new PhoneRestrictionPolicy();
    private final RoamingPolicy roamingPolicy = new RoamingPolicy();
    private final BrowserPolicy browserPolicy = new BrowserPolicy();
    private final LocationPolicy locationPolicy;
    private final DeviceInventory deviceInventory;
    private final VpnPolicy vpnPolicy = new VpnPolicy();
    private final EnterpriseVpnPolicy enterpriseVpnPolicy = new EnterpriseVpnPolicy();
    private final SecurityPolicy securityPolicy = new SecurityPolicy();
    private final FirewallPolicy firewallPolicy = new FirewallPolicy();
    private final ApnSettingsPolicy apnSettingsPolicy = new ApnSettingsPolicy();
    private final ExchangeAccountPolicy exchangeAccountPolicy = new ExchangeAccountPolicy();

    public EnterpriseDeviceManager(Context context) {
        applicationPolicy = new com.samsung.android.knox.application.ApplicationPolicy(context);
        locationPolicy = new LocationPolicy(context);
        deviceInventory = new DeviceInventory(context);
    }

    public EnterpriseSdkVersion getEnterpriseSdkVer() {
        EnterpriseSdkVersion[] versions = EnterpriseSdkVersion.values();
        return versions[versions.length - 1];
    }

    public ApplicationPolicy getApplicationPolicy() { return applicationPolicy; }
    public RestrictionPolicy getRestrictionPolicy() { return restrictionPolicy; }
    public PhoneRestrictionPolicy getPhoneRestrictionPolicy() { return phoneRestrictionPolicy; }
    public RoamingPolicy getRoamingPolicy() { return roamingPolicy; }
    public BrowserPolicy getBrowserPolicy() { return browserPolicy; }
    public LocationPolicy getLocationPolicy() { return locationPolicy; }
    public DeviceInventory getDeviceInventory() { return deviceInventory; }
    public VpnPolicy getVpnPolicy() { return vpnPolicy; }
    public EnterpriseVpnPolicy getEnterpriseVpnPolicy() { return enterpriseVpnPolicy; }
    public SecurityPolicy getSecurityPolicy() { return securityPolicy; }
    public FirewallPolicy getFirewallPolicy() { return firewallPolicy; }
    public ApnSettingsPolicy getApnSettingsPolicy() { return apnSettingsPolicy; }
    public ExchangeAccountPolicy getExchangeAccountPolicy() { return exchangeAccountPolicy; }
    /**
     * The flag is only recorded; with the SDK, passing false also stops the user from removing the
     * device admin.
     */
    public boolean getAdminRemovable() { return is("adminRemovable"); }
    public boolean setAdminRemovable(boolean removable) { return put("adminRemovable", removable); }
}
