/*
 * Sets device passcode policy through DevicePolicyManager, using the component of the app's device
 * admin. Each install or remove recomputes one combined policy. This package's values are merged
 * with those of every other installed Passcode package, taking the strictest value field by field,
 * and the result is written to the system. Removal first resets this package's own fields to their
 * no-requirement defaults, so the merge yields only what the remaining packages demand. accept()
 * requires the app to hold device admin or profile/device owner rights before anything else runs.
 */
package se.selmerex.revival.plugin.deployment.platformpackage.types

import android.app.admin.DevicePolicyManager
import android.content.Context

import se.selmerex.revival.core.dm.DeviceAdminCreator
import se.selmerex.revival.plugin.deployment.platformpackage.PackageMember
import se.selmerex.revival.plugin.deployment.platformpackage.PackageName
import se.selmerex.revival.plugin.deployment.platformpackage.PackageOperation
import se.selmerex.revival.plugin.deployment.platformpackage.PackageResult
import se.selmerex.revival.plugin.deployment.platformpackage.PackageStatus
import se.selmerex.revival.plugin.deployment.platformpackage.PackageType
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackage
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackageManager
import se.selmerex.revival.plugin.deployment.platformpackage.anyContext

/**
 * Passcode requirements, set through the device admin. Several passcode packages combine to the most
 * restrictive requirements; removing one applies what the remaining packages require.
 */
@PackageName(name = "Passcode", type = PackageType.Passcode)
class Passcode : PlatformPackage(PackageType.Passcode) {

    /**
     * The merge compares these by value. The platform's quality constants grow as the requirement
     * gets stricter, so the larger value wins; for example, Alphanumeric wins over Numeric.
     */
    enum class Quality(val value: Int) {
        Unspecified(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED),
        Something(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING),
        Numeric(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC),
        NumericComplex(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX),
        Alphabetic(DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC),
        Alphanumeric(DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC),
        Complex(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)
    }

    @PackageMember(name = "quality", memberClass = Quality::class) var quality: Quality = Quality.Unspecified
    /**
     * Length and history merge by taking the maximum, so a value of 0 adds no requirement.
     */
    @PackageMember(name = "minlength") var minLength: Int = 0
    @PackageMember(name = "history") var history: Int = 0
    // 0 = no limit for the three below
    @PackageMember(name = "expirationdays") var expirationDays: Int = 0
    @PackageMember(name = "maxfailedattempts") var maxFailedAttempts: Int = 0
    @PackageMember(name = "maxinactivityminutes") var maxInactivityMinutes: Int = 0

    override fun accept(): PackageResult {
        val admin = DeviceAdminCreator.newInstance(anyContext)
        // Either admin role is enough. Without one, the package is rejected with 422 before any
        // policy call is made.
        if (!admin.isRevivalDeviceAdmin() && !admin.isRevivalProfileOrDeviceOwner())
            return packageResultWithId(PackageStatus.Rejected, true, 422, "SDM must be set as Device Administrator or Profile/Device Owner")
        return packageResultWithId(PackageStatus.Accepted, false)
    }

    override fun install(): PackageResult {
        return applyRequirements()
    }

    override fun remove(): PackageResult {
        // Resetting first means this package contributes nothing to the merge below. The reset
        // also overwrites the package's own stored members.
        clear()
        return applyRequirements()
    }

    private fun applyRequirements(): PackageResult {
        try {
            var quality = quality
            var minLength = minLength
            var history = history
            var expirationDays = expirationDays
            var maxFailedAttempts = maxFailedAttempts
            var maxInactivityMinutes = maxInactivityMinutes
            // Other packages are merged onto local copies, so this package's stored members keep
            // their given values. Example: this package has Numeric, minLength 4 and
            // expirationDays 0, and another has Alphanumeric, 6 and 30; the merge gives
            // Alphanumeric, 6 and 30 days.
            for (other in PlatformPackageManager.instance.getOtherPackagesOfSameType<Passcode>(this)) {
                if (other.quality.value > quality.value) quality = other.quality
                minLength = maxOf(minLength, other.minLength)
                history = maxOf(history, other.history)
                expirationDays = strictest(expirationDays, other.expirationDays)
                maxFailedAttempts = strictest(maxFailedAttempts, other.maxFailedAttempts)
                maxInactivityMinutes = strictest(maxInactivityMinutes, other.maxInactivityMinutes)
            }
            val admin = DeviceAdminCreator.newInstance(anyContext)
            val dpm = anyContext.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            val component = admin.componentName
            dpm.setPasswordQuality(component, quality.value)
            dpm.setPasswordMinimumLength(component, minLength.coerceAtLeast(0))
            dpm.setPasswordHistoryLength(component, history.coerceAtLeast(0))
            // Negative values are clamped to 0 before conversion. Multiplying by a Long literal
            // keeps the product in Long, which matters because 30 days is 2,592,000,000 ms and
            // exceeds the Int range.
            dpm.setPasswordExpirationTimeout(component, expirationDays.coerceAtLeast(0) * 86400000L)
            dpm.setMaximumFailedPasswordsForWipe(component, maxFailedAttempts.coerceAtLeast(0))
            // Minutes become milliseconds here; for example, 5 becomes 300000.
            dpm.setMaximumTimeToLock(component, maxInactivityMinutes.coerceAtLeast(0) * 60000L)
            // Checked only on install. The policy stays applied and the status is still Success,
            // but the result carries a message saying the current passcode falls short.
            if (operation == PackageOperation.Install && !admin.isActivePasswordSufficient())
                return packageResultWithId(PackageStatus.Success, true, 0, "The current passcode does not meet the requirements")
        } catch (e: Exception) {
            return packageResultWithId(PackageStatus.Error, true, 500, e.message ?: "An unknown error occurred")
        }
        return packageResultWithId(PackageStatus.Success)
    }

    // The smaller limit, where 0 (or less) is no limit
    private fun strictest(a: Int, b: Int): Int = if (a <= 0) b else if (b <= 0) a else minOf(a, b)

    /**
     * Returns every member to the value that maxOf() and strictest() treat as no requirement, and
     * Unspecified for quality.
     */
    private fun clear() {
        quality = Quality.Unspecified
        minLength = 0
        history = 0
        expirationDays = 0
        maxFailedAttempts = 0
        maxInactivityMinutes = 0
    }
}
