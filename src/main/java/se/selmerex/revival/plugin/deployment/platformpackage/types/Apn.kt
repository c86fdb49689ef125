/*
 * Maps an access-point package onto an ApnSettings request and passes it to ApnAccessor, adding
 * the entry on install and deleting it on remove. accept() only checks that the name and access
 * point are filled in. install() and remove() share applyConfiguration() and differ only in the
 * config type they pass, so a delete request carries the same fields as an add request.
 */
package se.selmerex.revival.plugin.deployment.platformpackage.types

import se.selmerex.revival.plugin.deployment.apn.ApnAccessor
import se.selmerex.revival.plugin.deployment.apn.ApnSettings
import se.selmerex.revival.plugin.deployment.platformpackage.PackageMember
import se.selmerex.revival.plugin.deployment.platformpackage.PackageName
import se.selmerex.revival.plugin.deployment.platformpackage.PackageResult
import se.selmerex.revival.plugin.deployment.platformpackage.PackageStatus
import se.selmerex.revival.plugin.deployment.platformpackage.PackageType
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackage
import se.selmerex.revival.plugin.deployment.platformpackage.anyContext

/**
 * An access point (APN), added through the ApnAccessor (Samsung Knox, otherwise the telephony provider);
 * removing the package deletes it again.
 */
@PackageName(name = "Apn", type = PackageType.Apn)
class Apn : PlatformPackage(PackageType.Apn) {

    // Values are ApnSettings' AUTH_TYPE flags
    enum class AuthType(val value: Int) { None(1), Pap(2), Chap(4), PapOrChap(6) }

    /**
     * Every string member defaults to empty. Only apnName and apn are checked by accept(); the
     * others are passed to ApnSettings as they are, even when empty.
     */
    @PackageMember(name = "apnname") var apnName: String = ""
    @PackageMember(name = "apn") var apn: String = ""
    @PackageMember(name = "proxy") var proxy: String = ""
    @PackageMember(name = "port") var port: String = ""
    @PackageMember(name = "username") var userName: String = ""
    @PackageMember(name = "password") var password: String = ""
    @PackageMember(name = "server") var server: String = ""
    @PackageMember(name = "mmsc") var mmsc: String = ""
    @PackageMember(name = "mmsproxy") var mmsProxy: String = ""
    @PackageMember(name = "mmsport") var mmsPort: String = ""
    @PackageMember(name = "mcc") var mcc: String = ""
    @PackageMember(name = "mnc") var mnc: String = ""
    /**
     * Sent as its numeric value, so PapOrChap becomes 6 and the default None sends 1.
     */
    @PackageMember(name = "authtype", memberClass = AuthType::class) var authType: AuthType = AuthType.None
    @PackageMember(name = "apntype") var apnType: String = ""
    /**
     * Defaults to true, so the APN is requested as default unless the package says otherwise.
     */
    @PackageMember(name = "default") var useAsDefault: Boolean = true

    override fun accept(): PackageResult {
        // isBlank also catches names made only of whitespace. Such a package gets status 400 and
        // does not reach install().
        if (apnName.isBlank() || apn.isBlank())
            return packageResultWithId(PackageStatus.Rejected, true, 400, "An APN name and access point must be provided")
        return packageResultWithId(PackageStatus.Accepted, false)
    }

    override fun install(): PackageResult {
        return applyConfiguration(ApnSettings.CONFIG_TYPE_ADD)
    }

    override fun remove(): PackageResult {
        return applyConfiguration(ApnSettings.CONFIG_TYPE_DELETE)
    }

    /**
     * The request is built from the member values held at call time, so remove() deletes by
     * whatever apnName and apn the package holds then.
     */
    private fun applyConfiguration(configType: Int): PackageResult {
        try {
            val settings = ApnSettings()
            settings.configType = configType
            settings.name = apnName
            settings.apn = apn
            settings.proxy = proxy
            settings.port = port
            settings.userName = userName
            settings.password = password
            settings.server = server
            settings.mmsc = mmsc
            settings.mmsProxy = mmsProxy
            settings.mmsPort = mmsPort
            settings.mcc = mcc
            settings.mnc = mnc
            settings.authType = authType.value
            settings.apnTypeCustom = apnType
            settings.useAsDefault = useAsDefault
            ApnAccessor.newInstance(anyContext).applyConfiguration(settings)
            // Set only after the accessor returns without throwing, so a failed call leaves the
            // previous value in place.
            extra.uninstallInfo = apnName
        } catch (e: Exception) {
            // Any exception from building or applying the settings becomes an Error result with
            // code 500. The exception's message is used when it has one.
            return packageResultWithId(PackageStatus.Error, true, 500, e.message ?: "An unknown error occurred")
        }
        return packageResultWithId(PackageStatus.Success)
    }
}
