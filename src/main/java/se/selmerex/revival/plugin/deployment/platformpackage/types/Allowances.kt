package se.selmerex.revival.plugin.deployment.platformpackage.types

import android.content.Context
import android.os.UserManager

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
import se.selmerex.revival.plugin.deployment.platformpackage.writeToEngineLog

/**
 * The allowances package controls sideloading of apps, debugging, backup and Google accounts
 * through user restrictions and device admin settings.
 *
 * Restrictions are only applied when the app is profile or device owner; as device admin
 * alone nothing is changed.
 */
@PackageName(name = "Allowances", type = PackageType.Allowances)
class Allowances: PlatformPackage(PackageType.Allowances) {
    /**
     * Determine if we should allow sideloading of apps - defaults to false.
     */
    @PackageMember(name = "allowsideloadingapps") var allowSideloadingApps: Boolean = false

    /**
     * Determine if we should allow USB debugging - defaults to false.
     */
    @PackageMember(name = "allowdebug") var allowDebug: Boolean = false

    /**
     * Allow the backup service - defaults to false.
     */
    @PackageMember(name = "allowbackup") var allowBackup: Boolean = false

    /**
     * Allow adding Google accounts to the device - defaults to true.
     */
    @PackageMember(name = "allowgoogleaccounts") var allowGoogleAccounts: Boolean = true

    /**
     * Acceptance never depends on the settings; conflicts between packages are resolved at install
     * time.
     */
    override fun accept(): PackageResult {
        return packageResultWithId(status = PackageStatus.Accepted, shouldAbort = false)
    }

    override fun install(): PackageResult {
        // Apply updated allowances
        try {
            // ensureMostRestrictive overwrites this package's fields with the merged values, so it
            // must run before applyRestrictions reads them.
            if (ensureMostRestrictive()) {
                applyRestrictions()
            } else {
                writeToEngineLog("This allowances package is less restrictive than already active restrictions. No changes will be made")
            }
            return packageResultWithId(status = PackageStatus.Success)
        } catch (ex: Exception) {
            // Any exception, including the one thrown when the app holds neither admin role,
            // becomes an aborting Error with code 500.
            return packageResultWithId(status = PackageStatus.Error, shouldAbort = true, code = 500, message = ex.message ?: "An unknown error occurred")
        }
    }

    override fun remove(): PackageResult {
        // Reset all (secure) allowances
        try {
            // When only this package remains, clear() resets the fields to their defaults so those
            // are what gets applied.
            if (!ensureMostRestrictive()) {
                clear()
            }
            applyRestrictions()
            return packageResultWithId(status = PackageStatus.Success)
        } catch (ex: Exception) {
            return packageResultWithId(status = PackageStatus.Error, shouldAbort = true, code = 500, message = ex.message ?: "An unknown error occurred")
        }
    }

    /**
     * Combine the settings of this package with all other installed packages of this type,
     * keeping an allowance only where all packages agree.
     * Returns true if the resulting restrictions should be applied, false otherwise.
     */
    private fun ensureMostRestrictive(): Boolean {
        val otherPackages = PlatformPackageManager.instance.getInstalledPackagesByType<Allowances>(packageType)

        // Track whether any settings were changed
        var removedRestrictions = false

        if (operation == PackageOperation.Install) {
            // If we have none, then by definition we are most restrictive
            if (otherPackages.isEmpty()) {
                return true
            }
        } else {
            // Only this package is installed
            if (otherPackages.size == 1 && otherPackages[0].id == id) {
                return false
            }

            // Start from full allowance before evaluating all remaining packages
            allowSideloadingApps = true
            allowBackup = true
            allowDebug = true
            allowGoogleAccounts = true
            removedRestrictions = true
        }

        // Compare with every other package and disallow any setting that differs
        for (other in otherPackages) {
            if (other.id == id) {
                continue
            }

            // Only keep allowances that are set the same in all packages
            if (other.allowSideloadingApps != allowSideloadingApps) {
                allowSideloadingApps = false
                removedRestrictions = true
            }
            if (other.allowBackup != allowBackup) {
                allowBackup = false
                removedRestrictions = true
            }
            if (other.allowDebug != allowDebug) {
                allowDebug = false
                removedRestrictions = true
            }
            if (other.allowGoogleAccounts != allowGoogleAccounts) {
                allowGoogleAccounts = false
                removedRestrictions = true
            }
        }
        // On install, if no field changed then every other package already matches and nothing is
        // reapplied.
        return if (removedRestrictions) {
            true
        } else {
            if (operation == PackageOperation.Install) {
                otherPackages.isEmpty()
            } else {
                false
            }
        }
    }

    /**
     * Apply the restrictions
     */
    private fun applyRestrictions() {
        val admin = DeviceAdminCreator.newInstance(anyContext)
        // As device admin alone this passes without changing anything; holding neither role
        // throws.
        if (admin.isRevivalDeviceAdmin() || admin.isRevivalProfileOrDeviceOwner()) {
            if (admin.isRevivalProfileOrDeviceOwner()) {
                val userManager = anyContext.getSystemService(Context.USER_SERVICE) as UserManager
                // hasUserRestriction reports a disallow, so the allowance is its negation; the
                // restriction is only touched when it differs from the current state.
                if (allowSideloadingApps != !userManager.hasUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)) {
                    if (allowSideloadingApps) {
                        admin.clearUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
                    } else {
                        admin.addUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES)
                    }
                }
                if (allowDebug != !userManager.hasUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES)) {
                    if (allowDebug) {
                        admin.clearUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES)
                    } else {
                        admin.addUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES)
                    }
                }
                if (allowBackup != admin.backupServiceEnabled) {
                    admin.backupServiceEnabled = allowBackup
                }
                // Set on every call regardless of current state; account management for type
                // "com.google" is disabled exactly when Google accounts are not allowed.
                admin.setAccountManagementDisabled("com.google", !allowGoogleAccounts)
            }
        } else {
            throw Exception("SDM must be set as Device Administrator or Profile/Device Owner")
        }
    }

    /**
     * Disallow sideloading, backup and debugging, and allow Google accounts
     */
    private fun clear() {
        allowSideloadingApps = false
        allowBackup = false
        allowDebug = false
        allowGoogleAccounts = true
    }
}
