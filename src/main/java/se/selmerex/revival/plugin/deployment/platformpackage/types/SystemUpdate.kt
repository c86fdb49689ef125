/*
 * Sets the device's system update policy through a device admin, and accepts the package only if
 * this app is device owner. policyType chooses between clearing the policy, automatic install, a
 * daily install window, or postponing. windowStart and windowEnd are used only for the window
 * type. remove always clears the policy. Any exception becomes Error 500.
 */
package se.selmerex.revival.plugin.deployment.platformpackage.types

import android.app.admin.SystemUpdatePolicy
import android.util.Log
import se.selmerex.revival.core.dm.DeviceAdminCreator
import se.selmerex.revival.plugin.deployment.platformpackage.PackageMember
import se.selmerex.revival.plugin.deployment.platformpackage.PackageName
import se.selmerex.revival.plugin.deployment.platformpackage.PackageResult
import se.selmerex.revival.plugin.deployment.platformpackage.PackageStatus
import se.selmerex.revival.plugin.deployment.platformpackage.PackageType
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackage
import se.selmerex.revival.plugin.deployment.platformpackage.anyContext

@PackageName(name = "SystemUpdate", type = PackageType.SystemUpdate)
class SystemUpdate : PlatformPackage(PackageType.SystemUpdate) {
    /**
     * Declared before policyType because property initializers run in order, and policyType starts
     * from this value.
     */
    var POLICY_TYPE_NONE = 0
        private set
    @PackageMember(name = "policytype") var policyType = POLICY_TYPE_NONE
    val POLICY_TYPE_AUTOMATIC = 1
    val POLICY_TYPE_WINDOW = 2
    val POLICY_TYPE_POSTPONE = 3
    /**
     * Used only by the window type. Android reads them as minutes into the day, 0 to 1439. With
     * the -1 defaults, createWindowedInstallPolicy throws, and install reports Error 500.
     */
    @PackageMember(name = "windowstart") var windowStart = -1
    @PackageMember(name = "windowend") var windowEnd = -1
    override fun accept(): PackageResult {
        val admin = DeviceAdminCreator.newInstance(anyContext)
        if (admin.isRevivalDeviceOwner) {
            return packageResultWithId(PackageStatus.Accepted, true)
        }

        // Rejects with code 422 when the app is not device owner.
        return packageResultWithId(PackageStatus.Rejected, true, 422, "User not device owner.")
    }

    override fun install(): PackageResult {
        try {
            val admin = DeviceAdminCreator.newInstance(anyContext)

            Log.d("Acme", "SystemUpdate install type: $policyType")

            // The values are compared with the properties above. Any other number matches no
            // branch, so the policy is left as it was and install still returns Success.
            when (policyType) {
                POLICY_TYPE_NONE -> {
                    // Passing null is also how remove clears the policy.
                    admin.setSystemUpdatePolicy(null)
                }
                POLICY_TYPE_AUTOMATIC -> {
                    admin.setSystemUpdatePolicy(
                        SystemUpdatePolicy.createAutomaticInstallPolicy(),
                    )
                }
                POLICY_TYPE_WINDOW -> {
                    admin.setSystemUpdatePolicy(
                        SystemUpdatePolicy.createWindowedInstallPolicy(
                            windowStart,
                            windowEnd,
                        ),
                    )
                }
                POLICY_TYPE_POSTPONE -> {
                    admin.setSystemUpdatePolicy(
                        SystemUpdatePolicy.createPostponeInstallPolicy(),
                    )
                }
            }
        } catch (ex: Exception) {
            return packageResultWithId(
                PackageStatus.Error,
                true,
                500,
                ex.message ?: "An unknown error occurred",
            )
        }

        return packageResultWithId(PackageStatus.Success)
    }

    override fun remove(): PackageResult {
        try {
            val admin = DeviceAdminCreator.newInstance(anyContext)

            // Clears the policy no matter which policyType was installed.
            admin.setSystemUpdatePolicy(null)
        } catch (ex: Exception) {
            return packageResultWithId(
                PackageStatus.Error,
                true,
                500,
                ex.message ?: "An unknown error occurred",
            )
        }

        return packageResultWithId(PackageStatus.Success)
    }

    private fun clear() {
        // Restores the same defaults as the property initializers.
        policyType = POLICY_TYPE_NONE
        windowStart = -1
        windowEnd = -1
    }
}
