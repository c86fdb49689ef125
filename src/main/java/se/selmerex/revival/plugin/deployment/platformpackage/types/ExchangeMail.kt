package se.selmerex.revival.plugin.deployment.platformpackage.types

import se.selmerex.revival.Compability
import se.selmerex.revival.RevivalException
import se.selmerex.revival.plugin.deployment.mail.MailSettings
import se.selmerex.revival.plugin.deployment.mail.SamsungClientAES
import se.selmerex.revival.plugin.deployment.platformpackage.PackageName
import se.selmerex.revival.plugin.deployment.platformpackage.PackageResult
import se.selmerex.revival.plugin.deployment.platformpackage.PackageStatus
import se.selmerex.revival.plugin.deployment.platformpackage.PackageType
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackage
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackageException
import se.selmerex.revival.plugin.deployment.platformpackage.anyContext

@PackageName(name = "ExchangeMail", type = PackageType.ExchangeMail)
class ExchangeMail: PlatformPackage(PackageType.ExchangeMail) {

    var username: String = ""

    var email: String = ""

    var server: String = ""

    var password: String = ""

    var useSSL: Boolean = true

    var exchangeDomain: String = ""

    override fun accept(): PackageResult {
        try {
            if (!Compability.isSamsungDevice()) {
                throw PlatformPackageException(packageResultWithId(
                        status = PackageStatus.Rejected,
                        id = true, detailCode = 422,
                        detailMessage = "Exchange mail configuration is not supported on this device"))
            }

            if (!Compability.isSamsungKnoxAvailable(anyContext)) {
                throw PlatformPackageException(packageResultWithId(
                        status = PackageStatus.Rejected,
                        id = true, detailCode = 422,
                        detailMessage = "Exchange mail configuration is supported on this device but Samsung Knox's Terms of Use has not been acknowledged by the user"))
            }

            if (email.isBlank()) {
                throw PlatformPackageException(packageResultWithId(
                        status = PackageStatus.Rejected,
                        id = true, detailCode = 400,
                        detailMessage = "A valid email address must be provided"))
            }

            if (username.isBlank()) {
                throw PlatformPackageException(packageResultWithId(
                        status = PackageStatus.Rejected,
                        id = true, detailCode = 400,
                        detailMessage = "A valid username must be provided"))
            }

            if (server.isBlank()) {
                throw PlatformPackageException(packageResultWithId(
                        status = PackageStatus.Rejected,
                        id = true, detailCode = 400,
                        detailMessage = "A valid mail server address must be provided"))
            }

            return packageResultWithId(PackageStatus.Accepted, id = false)
        } catch (ex: PlatformPackageException) {
            return ex.packageResult
        }
    }

    override fun install(): PackageResult {
        try {
            val mailSettings = MailSettings()
            val samsungClient = SamsungClientAES.createInstance(anyContext)

            mailSettings.userId = username
            mailSettings.email = email
            mailSettings.server = server
            mailSettings.useSSL = useSSL
            mailSettings.domain = exchangeDomain

            samsungClient.initialize()
            samsungClient.applyConfiguration(mailSettings = mailSettings)

            extra.uninstallInfo = mailSettings.accountId.toString(10)
        } catch (ex: RevivalException) {
            return packageResultWithId(
                    status = PackageStatus.Error,
                    id = true, detailCode = 500,
                    detailMessage = ex.message ?: "An unknown error occurred")
        }

        return packageResultWithId(PackageStatus.Success)
    }

    override fun remove(): PackageResult {
        try {
            if (extra.uninstallInfo.isBlank()) {
                throw PlatformPackageException(packageResultWithId(
                        status = PackageStatus.Error,
                        id = true, detailCode = 404,
                        detailMessage = "Uninstallation of this package failed: No uninstallation info found"))
            }

            SamsungClientAES.createInstance(anyContext).removeAccount(extra.uninstallInfo)

            return packageResultWithId(PackageStatus.Success)
        } catch (ex: PlatformPackageException) {
            return ex.packageResult
        } catch (ex: RevivalException) {
            return packageResultWithId(
                    status = PackageStatus.Error,
                    id = true, detailCode = 500,
                    detailMessage = ex.message ?: "An unknown error occurred")
        }
    }

}
