/*
 * Checks and applies an Exchange mail account setup through the client that
 * SamsungClientAES.getInstance returns. accept only validates: it checks device support first,
 * then the required fields, and turns every failure into a Rejected result instead of letting it
 * escape. install copies the member fields into a MailSettings, initializes the client, applies
 * the settings, and stores the new account id in extra.uninstallInfo. remove reads that stored id
 * to delete the account, so it can only succeed after an install that reached the point of storing
 * it.
 */
package se.selmerex.revival.plugin.deployment.platformpackage.types

import se.selmerex.revival.Compability
import se.selmerex.revival.RevivalException
import se.selmerex.revival.plugin.deployment.mail.MailSettings
import se.selmerex.revival.plugin.deployment.mail.SamsungClientAES
import se.selmerex.revival.plugin.deployment.platformpackage.PackageMember
import se.selmerex.revival.plugin.deployment.platformpackage.PackageName
import se.selmerex.revival.plugin.deployment.platformpackage.PackageResult
import se.selmerex.revival.plugin.deployment.platformpackage.PackageStatus
import se.selmerex.revival.plugin.deployment.platformpackage.PackageType
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackage
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackageException
import se.selmerex.revival.plugin.deployment.platformpackage.anyContext

@PackageName(name = "ExchangeMail", type = PackageType.ExchangeMail)
class ExchangeMail: PlatformPackage(PackageType.ExchangeMail) {

    @PackageMember(name = "username") var username: String = ""

    @PackageMember(name = "email") var email: String = ""

    @PackageMember(name = "server") var server: String = ""

    @PackageMember(name = "password") var password: String = ""

    /**
     * Defaults to true, so SSL stays on unless the package data sets this member to false.
     */
    @PackageMember(name = "usessl") var useSSL: Boolean = true

    /**
     * Copied into MailSettings.domain as it is; accept never checks it, so an empty value reaches
     * the client unchanged.
     */
    @PackageMember(name = "exchangedomain") var exchangeDomain: String = ""

    /**
     * The checks run in a fixed order and the first failure decides the result. Device problems
     * give code 422 and field problems give code 400. For example, a blank email and a blank
     * server on a supported device return only the 400 "valid email" message. The password is
     * never checked.
     */
    override fun accept(): PackageResult {
        try {
            if (!Compability.isSamsungDevice()) {
                // Every rejection is thrown and caught at the bottom of the method, so each
                // failure leaves through the single catch that returns the packaged result.
                throw PlatformPackageException(packageResultWithId(
                        status = PackageStatus.Rejected,
                        shouldAbort = true, code = 422,
                        message = "Exchange mail configuration is not supported on this device"))
            }

            if (!Compability.isSamsungKnoxAvailable(anyContext)) {
                throw PlatformPackageException(packageResultWithId(
                        status = PackageStatus.Rejected,
                        shouldAbort = true, code = 422,
                        message = "Exchange mail configuration is supported on this device but Samsung Knox's Terms of Use has not been acknowledged by the user"))
            }

            // isBlank treats a value made only of whitespace, such as "  ", the same as an empty
            // one.
            if (email.isBlank()) {
                throw PlatformPackageException(packageResultWithId(
                        status = PackageStatus.Rejected,
                        shouldAbort = true, code = 400,
                        message = "A valid email address must be provided"))
            }

            if (username.isBlank()) {
                throw PlatformPackageException(packageResultWithId(
                        status = PackageStatus.Rejected,
                        shouldAbort = true, code = 400,
                        message = "A valid username must be provided"))
            }

            if (server.isBlank()) {
                throw PlatformPackageException(packageResultWithId(
                        status = PackageStatus.Rejected,
                        shouldAbort = true, code = 400,
                        message = "A valid mail server address must be provided"))
            }

            return packageResultWithId(PackageStatus.Accepted, shouldAbort = false)
        } catch (ex: PlatformPackageException) {
            return ex.packageResult
        }
    }

    /**
     * Only RevivalException is turned into a 500 Error result; any other exception type propagates
     * to the caller.
     */
    override fun install(): PackageResult {
        try {
            val mailSettings = MailSettings()
            val samsungClient = SamsungClientAES.getInstance(anyContext)

            mailSettings.userId = username
            mailSettings.password = password
            mailSettings.email = email
            mailSettings.server = server
            mailSettings.useSSL = useSSL
            mailSettings.domain = exchangeDomain

            // The client is initialized before the settings are applied, and the account id is
            // read only after both calls return.
            samsungClient.initialize()
            samsungClient.applyConfiguration(mailSettings)

            // The account id is stored as a base-10 string, so 42 becomes "42". remove later
            // passes this string back to removeAccount.
            extra.uninstallInfo = mailSettings.accountId.toString(10)
        } catch (ex: RevivalException) {
            return packageResultWithId(
                    status = PackageStatus.Error,
                    shouldAbort = true, code = 500,
                    message = ex.message ?: "An unknown error occurred")
        }

        return packageResultWithId(PackageStatus.Success)
    }

    override fun remove(): PackageResult {
        try {
            // If install never stored an id, this returns 404 without calling the client.
            if (extra.uninstallInfo.isBlank()) {
                throw PlatformPackageException(packageResultWithId(
                        status = PackageStatus.Error,
                        shouldAbort = true, code = 404,
                        message = "Uninstallation of this package failed: No uninstallation info found"))
            }

            SamsungClientAES.getInstance(anyContext).removeAccount(extra.uninstallInfo)

            return packageResultWithId(PackageStatus.Success)
        } catch (ex: PlatformPackageException) {
            return ex.packageResult
        } catch (ex: RevivalException) {
            return packageResultWithId(
                    status = PackageStatus.Error,
                    shouldAbort = true, code = 500,
                    message = ex.message ?: "An unknown error occurred")
        }
    }

}
