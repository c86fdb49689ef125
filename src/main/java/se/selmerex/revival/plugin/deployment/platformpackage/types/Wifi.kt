/*
 * Turns a Wi-Fi package's fields into a WifiSettings request and hands it to WifiAccessor, both to
 * add the network and to delete it. accept screens the package; install and remove both go through
 * applyConfiguration. applyConfiguration copies every field, maps the three enums to numbers and,
 * on success, records the SSID it used in extra.uninstallInfo. Remove reads that record first, so
 * it deletes the network that was added even when ssid has changed since.
 */
package se.selmerex.revival.plugin.deployment.platformpackage.types

import se.selmerex.revival.Compability
import se.selmerex.revival.core.dm.DeviceAdminCreator
import se.selmerex.revival.plugin.deployment.platformpackage.PackageMember
import se.selmerex.revival.plugin.deployment.platformpackage.PackageName
import se.selmerex.revival.plugin.deployment.platformpackage.PackageResult
import se.selmerex.revival.plugin.deployment.platformpackage.PackageStatus
import se.selmerex.revival.plugin.deployment.platformpackage.PackageType
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackage
import se.selmerex.revival.plugin.deployment.platformpackage.anyContext
import se.selmerex.revival.plugin.deployment.wifi.WifiAccessor
import se.selmerex.revival.plugin.deployment.wifi.WifiSettings

/**
 * A Wi-Fi network, added through the WifiAccessor; removing the package deletes the network again.
 */
@PackageName(name = "Wifi", type = PackageType.Wifi)
class Wifi : PlatformPackage(PackageType.Wifi) {

    // In the order of WifiSettings' constants: ordinal + 1 is the constant
    enum class SecurityType { None, WEP, WPA, EAP }
    /**
     * Mapped like SecurityType, by ordinal + 1: PEAP has ordinal 1 and is sent as 2, and None is
     * sent as 1.
     */
    enum class EapType { None, PEAP, LEAP, TLS, TTLS, PWD, SIM, AKA, FAST }
    enum class AuthType { None, PAP, MSCHAP, MSCHAPV2, GTC }

    /**
     * Must be non-blank for accept to pass; it is also the name install adds and the fallback name
     * remove deletes.
     */
    @PackageMember(name = "ssid") var ssid: String = ""
    @PackageMember(name = "securitytype", memberClass = SecurityType::class) var securityType: SecurityType = SecurityType.None
    @PackageMember(name = "password") var password: String = ""
    @PackageMember(name = "hidden") var hidden: Boolean = false
    @PackageMember(name = "eaptype", memberClass = EapType::class) var eapType: EapType = EapType.None
    @PackageMember(name = "authtype", memberClass = AuthType::class) var authType: AuthType = AuthType.None
    @PackageMember(name = "username") var username: String = ""
    @PackageMember(name = "anonymoususername") var anonymousUsername: String = ""
    /**
     * Certificate bytes; empty arrays are left out of WifiSettings rather than sent as empty data.
     */
    @PackageMember(name = "cacertificate") var caCertificate: ByteArray = byteArrayOf()
    @PackageMember(name = "clientcertificate") var clientCertificate: ByteArray = byteArrayOf()
    @PackageMember(name = "clientcertificatepassword") var clientCertificatePassword: String = ""
    @PackageMember(name = "proxyhost") var proxyHost: String = ""
    @PackageMember(name = "proxyport") var proxyPort: Int = 0
    @PackageMember(name = "proxybypass") var proxyBypass: ArrayList<String> = ArrayList()
    @PackageMember(name = "enablenetwork") var enableNetwork: Boolean = true

    override fun accept(): PackageResult {
        // isBlank also rejects an SSID made only of whitespace, such as " ", with status 400.
        if (ssid.isBlank())
            return packageResultWithId(PackageStatus.Rejected, true, 400, "A valid SSID must be provided")
        // Since Android 10 only the device or profile owner may add networks
        if (Compability.isQOrLater() && !DeviceAdminCreator.newInstance(anyContext).isRevivalProfileOrDeviceOwner())
            // The 422 code separates this case from the 400 given for a blank SSID.
            return packageResultWithId(PackageStatus.Rejected, true, 422, "SDM must be profile or device owner to configure Wi-Fi")
        return packageResultWithId(PackageStatus.Accepted, false)
    }

    override fun install(): PackageResult {
        return applyConfiguration(WifiSettings.CONFIG_TYPE_ADD, ssid)
    }

    override fun remove(): PackageResult {
        // Prefers the SSID recorded by a successful applyConfiguration; when nothing is recorded,
        // as when install never succeeded, it falls back to the current ssid.
        return applyConfiguration(WifiSettings.CONFIG_TYPE_DELETE, extra.uninstallInfo.ifBlank { ssid })
    }

    private fun applyConfiguration(configType: Int, networkSsid: String): PackageResult {
        try {
            val settings = WifiSettings()
            settings.configType = configType
            settings.ssid = networkSsid
            // Example: SecurityType.WPA has ordinal 2, so 3 is sent; None is always sent as 1.
            settings.securityType = securityType.ordinal + 1
            settings.password = password
            settings.hidden = hidden
            settings.eapType = eapType.ordinal + 1
            settings.authType = authType.ordinal + 1
            settings.username = username
            settings.anonymousUsername = anonymousUsername
            // Set only when bytes are present, so for a network without certificates WifiSettings
            // keeps the value it starts with.
            if (caCertificate.isNotEmpty()) settings.caCertificateData = caCertificate
            if (clientCertificate.isNotEmpty()) settings.clientCertificateData = clientCertificate
            settings.clientCertificatePassword = clientCertificatePassword
            settings.proxyHost = proxyHost
            settings.proxyPort = proxyPort
            settings.proxyBypass = proxyBypass
            settings.enableNetwork = enableNetwork
            WifiAccessor.newInstance(anyContext).applyConfiguration(settings)
            // Recorded only after applyConfiguration returns without throwing; after a delete it
            // holds the deleted SSID.
            extra.uninstallInfo = networkSsid
        } catch (e: Exception) {
            // Any exception, from WifiSettings or WifiAccessor, becomes an Error result with 500
            // and leaves uninstallInfo unchanged.
            return packageResultWithId(PackageStatus.Error, true, 500, e.message ?: "An unknown error occurred")
        }
        return packageResultWithId(PackageStatus.Success)
    }
}
