/*
 * Turns a VPN package into a VpnSettings request and passes it to VpnAccessor to add or delete a
 * profile. accept() first checks that platform support is present, then that a name and host are
 * given. install() adds the profile under vpnName and records that name in extra.uninstallInfo.
 * remove() deletes by the recorded name, so it targets the profile created at install even if
 * vpnName changes later. Enum members are converted to the integer codes VpnSettings expects when
 * the request is built.
 */
package se.selmerex.revival.plugin.deployment.platformpackage.types

import se.selmerex.revival.Compability
import se.selmerex.revival.plugin.deployment.platformpackage.PackageMember
import se.selmerex.revival.plugin.deployment.platformpackage.PackageName
import se.selmerex.revival.plugin.deployment.platformpackage.PackageResult
import se.selmerex.revival.plugin.deployment.platformpackage.PackageStatus
import se.selmerex.revival.plugin.deployment.platformpackage.PackageType
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackage
import se.selmerex.revival.plugin.deployment.platformpackage.anyContext
import se.selmerex.revival.plugin.deployment.vpn.VpnAccessor
import se.selmerex.revival.plugin.deployment.vpn.VpnSettings

/**
 * A VPN profile (Samsung Knox only), configured through the VpnAccessor; removing the package deletes the profile.
 */
@PackageName(name = "Vpn", type = PackageType.Vpn)
class Vpn : PlatformPackage(PackageType.Vpn) {

    /**
     * Each entry carries the matching VpnSettings constant, which is sent as vpnType.value.
     */
    enum class VpnType(val value: Int) {
        AnyConnect(VpnSettings.VPN_TYPE_ANYCONNECT),
        Pptp(VpnSettings.VPN_TYPE_PPTP),
        L2tpIpsecPsk(VpnSettings.VPN_TYPE_L2TP_IPSEC_PSK),
        L2tpIpsecRsa(VpnSettings.VPN_TYPE_L2TP_IPSEC_RSA),
        IpsecXauthPsk(VpnSettings.VPN_TYPE_IPSEC_XAUTH_PSK),
        IpsecXauthRsa(VpnSettings.VPN_TYPE_IPSEC_XAUTH_RSA),
        IpsecHybridRsa(VpnSettings.VPN_TYPE_IPSEC_HYBRID_RSA),
        IpsecIkev2Psk(VpnSettings.VPN_TYPE_IPSEC_IKEV2_PSK),
        IpsecIkev2Rsa(VpnSettings.VPN_TYPE_IPSEC_IKEV2_RSA)
    }

    // AnyConnect certificate authentication, in the order of VpnSettings' AUTH_TYPE constants (ordinal + 1)
    enum class AuthMode { Automatic, Manual, Disabled }

    @PackageMember(name = "vpnname") var vpnName: String = ""
    /**
     * Defaults to Pptp when the package gives no type.
     */
    @PackageMember(name = "vpntype", memberClass = VpnType::class) var vpnType: VpnType = VpnType.Pptp
    @PackageMember(name = "hostname") var hostName: String = ""
    @PackageMember(name = "username") var userName: String = ""
    @PackageMember(name = "password") var password: String = ""
    @PackageMember(name = "alwayson") var alwaysOn: Boolean = false
    @PackageMember(name = "pptpencryption") var pptpEncryption: Boolean = true
    @PackageMember(name = "l2tpsecret") var l2tpSecret: String = ""
    @PackageMember(name = "ipsecpresharedkey") var ipSecPresharedKey: String = ""
    @PackageMember(name = "ipsecidentifier") var ipSecIdentifier: String = ""
    @PackageMember(name = "dnsservers") var dnsServers: ArrayList<String> = ArrayList()
    @PackageMember(name = "dnssearchdomains") var dnsSearchDomains: ArrayList<String> = ArrayList()
    @PackageMember(name = "forwardingroutes") var forwardingRoutes: ArrayList<String> = ArrayList()
    @PackageMember(name = "ocsp") var ocsp: String = ""
    @PackageMember(name = "authmode", memberClass = AuthMode::class) var authMode: AuthMode = AuthMode.Disabled
    /**
     * Both certificate members default to empty arrays. An empty array means that certificate is
     * left out of the request.
     */
    @PackageMember(name = "clientcertificate") var clientCertificate: ByteArray = byteArrayOf()
    @PackageMember(name = "clientcertificatepassword") var clientCertificatePassword: String = ""
    @PackageMember(name = "cacertificate") var caCertificate: ByteArray = byteArrayOf()

    override fun accept(): PackageResult {
        // The platform check runs first, so an unsupported device gets 422 even when the name or
        // host is blank.
        if (!Compability.isSamsungKnoxAvailable(anyContext))
            return packageResultWithId(PackageStatus.Rejected, true, 422, "VPN configuration is not supported on this device")
        if (vpnName.isBlank() || hostName.isBlank())
            return packageResultWithId(PackageStatus.Rejected, true, 400, "A VPN name and host name must be provided")
        return packageResultWithId(PackageStatus.Accepted, false)
    }

    override fun install(): PackageResult {
        return applyConfiguration(VpnSettings.CONFIG_TYPE_ADD, vpnName)
    }

    override fun remove(): PackageResult {
        // Falls back to vpnName when nothing was recorded, as for a package that never installed
        // successfully.
        return applyConfiguration(VpnSettings.CONFIG_TYPE_DELETE, extra.uninstallInfo.ifBlank { vpnName })
    }

    private fun applyConfiguration(configType: Int, name: String): PackageResult {
        try {
            val settings = VpnSettings()
            settings.configType = configType
            settings.vpnName = name
            settings.vpnType = vpnType.value
            // Automatic becomes 1, Manual becomes 2 and Disabled becomes 3.
            settings.authType = authMode.ordinal + 1
            settings.hostName = hostName
            settings.userName = userName
            settings.password = password
            settings.alwaysOn = alwaysOn
            settings.pptpEncryption = pptpEncryption
            settings.l2tpSecret = l2tpSecret
            settings.ipSecPresharedkey = ipSecPresharedKey
            settings.ipSecIdentifier = ipSecIdentifier
            settings.dnsServers = dnsServers
            settings.dnsSearchDomains = dnsSearchDomains
            settings.forwardingRoutes = forwardingRoutes
            settings.ocsp = ocsp
            // The password is passed only together with a client certificate, so a password given
            // without a certificate is not sent.
            if (clientCertificate.isNotEmpty()) settings.setClientCertificate(clientCertificate, clientCertificatePassword)
            if (caCertificate.isNotEmpty()) settings.caCertData = caCertificate
            VpnAccessor.newInstance(anyContext).applyConfiguration(settings)
            // Set only after the accessor returns without throwing. On delete, it is set to the
            // name just removed.
            extra.uninstallInfo = name
        } catch (e: Exception) {
            // Any exception maps to an Error result with code 500, with a default message if the
            // exception has none.
            return packageResultWithId(PackageStatus.Error, true, 500, e.message ?: "An unknown error occurred")
        }
        return packageResultWithId(PackageStatus.Success)
    }
}
