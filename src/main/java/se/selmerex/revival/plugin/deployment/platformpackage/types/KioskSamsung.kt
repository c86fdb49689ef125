/*
 * Builds the Samsung variant of the kiosk package. It reuses Kiosk.AllowedApp for its allow list,
 * which is collected from nested "allowedapp" objects, and adds switches for hardware keys and
 * system UI elements. accept allows installation only when no other package of this type is
 * active, the device is a Samsung device and Knox is available. install makes sure the running app
 * is on the allow list, copies the launcher and every switch into KioskSettings, and applies them
 * through a KioskAccessor created with 2; remove deactivates with the same 2. install and remove
 * turn any exception into a PackageResult, while accept catches only PlatformPackageException.
 */
package se.selmerex.revival.plugin.deployment.platformpackage.types

import se.selmerex.revival.Compability
import se.selmerex.revival.plugin.deployment.kiosk.KioskAccessor
import se.selmerex.revival.plugin.deployment.kiosk.KioskSettings
import se.selmerex.revival.plugin.deployment.platformpackage.IntermediatePackage
import se.selmerex.revival.plugin.deployment.platformpackage.NestedObject
import se.selmerex.revival.plugin.deployment.platformpackage.PackageMember
import se.selmerex.revival.plugin.deployment.platformpackage.PackageName
import se.selmerex.revival.plugin.deployment.platformpackage.PackageResult
import se.selmerex.revival.plugin.deployment.platformpackage.PackageStatus
import se.selmerex.revival.plugin.deployment.platformpackage.PackageType
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackage
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackageException
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackageManager
import se.selmerex.revival.plugin.deployment.platformpackage.anyContext

@PackageName(name = "KioskSamsung", type = PackageType.KioskSamsung)
class KioskSamsung : PlatformPackage(PackageType.KioskSamsung) {

    /**
     * Uses the same mapping as the nested builder in Kiosk, but commit appends to this package's
     * own list. A new builder with a new AllowedApp is made for each nested object.
     */
    private inner class NestedAllowedApp: NestedObject<Kiosk.AllowedApp>(Kiosk.AllowedApp::class.simpleName!!.lowercase(), Kiosk.AllowedApp()) {
        override fun assign(name: String, value: String) {
            // Set the property 'name' on 'obj' to 'value'
            IntermediatePackage.mapValueToInstance(name, value, this.obj, { e -> })
        }

        override fun commit() {
            this@KioskSamsung.allowedApps.add(obj)
        }
    }


    /**
     * Recognises only "allowedapp", the lowercase simple name of Kiosk.AllowedApp; any other name
     * returns null.
     */
    override fun resolveNestedObject(name: String): NestedObject<*>? {
        return if (name == Kiosk.AllowedApp::class.simpleName!!.lowercase())
            NestedAllowedApp()
        else
            null
    }

    /**
     * Filled only through NestedAllowedApp.commit, and install may append the running app to it.
     * It is declared after the nested class but initialised during construction, so it exists
     * before any nested object can be resolved.
     */
    var allowedApps: ArrayList<Kiosk.AllowedApp> = ArrayList()
    @PackageMember(name = "launcherapp") var launcherApp: String = ""
    @PackageMember(name = "allowhomehwkey") var allowHomeHwKey: Boolean = false
    @PackageMember(name = "allowotherhwkeys") var allowOtherHwKeys: Boolean = false
    @PackageMember(name = "allowstatusbar") var allowStatusbar: Boolean = false
    @PackageMember(name = "allowsystembar") var allowSystembar: Boolean = false
    @PackageMember(name = "allownavigationbar") var allowNavigationbar: Boolean = false
    @PackageMember(name = "allowtaskmanager") var allowTaskManager: Boolean = false
    @PackageMember(name = "allowmultiwindowmode") var allowMultiWindowMode: Boolean = false
    @PackageMember(name = "allowaircommandmode") var allowAirCommandMode: Boolean = false
    @PackageMember(name = "allowairviewmode") var allowAirViewMode: Boolean = false

    /**
     * The checks run in order: conflict (409), then Samsung device (422), then Knox availability
     * (422), and the first that fails decides the result. A package whose id equals that of the
     * first installed package of this type passes the conflict check.
     */
    override fun accept(): PackageResult {
        try {
            val pm = PlatformPackageManager.instance
            val pks = pm.getInstalledPackagesByType<KioskSamsung>(this.packageType)
            if (pks.isNotEmpty() && pks[0].id != this.id)
                throw PlatformPackageException(this.packageResultWithId(PackageStatus.Rejected,
                        true, 409, "Another Samsung kiosk package is already installed and active"))
            if (!Compability.isSamsungDevice())
                throw PlatformPackageException(this.packageResultWithId(
                        /* status */            PackageStatus.Rejected,
                        /* shouldAbort */ true,
                        /* statusCode */        422,
                        /* message */           "Samsung Kiosk configuration is not supported on this device"))
            // This check is reached only on a Samsung device. The two 422 rejections differ only
            // in their message.
            if (!Compability.isSamsungKnoxAvailable(anyContext))
                throw PlatformPackageException(this.packageResultWithId(
                        /* status */            PackageStatus.Rejected,
                        /* shouldAbort */ true,
                        /* statusCode */        422,
                        /* message */           "Samsung Kiosk configuration is supported on this device but Samsung Knox's Terms of Use has not been acknowledged by the user"))
            // Accepted with shouldAbort false; every rejection above sets it true.
            return this.packageResultWithId(PackageStatus.Accepted, false)
        } catch (e : PlatformPackageException) {
            return e.packageResult
        }
    }

    override fun install(): PackageResult {
        try {
            val k = KioskSettings()
            // ownApp is the running app's package name, taken from the context.
            val ownApp = anyContext.packageName
            // Ensure this application can be started
            if (!allowedApps.any { it.uniqueIdentifier == ownApp })
                // This adds to allowedApps itself, so the entry stays on the package for later
                // installs; the any() check keeps a repeated install from adding it twice.
                allowedApps.add(Kiosk.AllowedApp(ownApp))
            // Apply configuration
            k.configType = 1
            k.kioskApp = this.launcherApp
            // Only identifiers are passed. launchableByUser is not read here, so unlike Kiosk no
            // ":hidden" suffix is ever added.
            k.allowedApps = allowedApps.map { it.uniqueIdentifier }
            k.allowHomeHwKey = this.allowHomeHwKey
            k.allowOtherHwKeys = this.allowOtherHwKeys
            k.allowStatusbar = this.allowStatusbar
            k.allowSystembar = this.allowSystembar
            k.allowNavigationBar = this.allowNavigationbar
            k.allowTaskManager = this.allowTaskManager
            k.allowMultiWindowMode = this.allowMultiWindowMode
            k.allowAirCommandMode = this.allowAirCommandMode
            k.allowAirViewMode = this.allowAirViewMode
            // The argument 2 matches the one remove passes to deactivate, while Kiosk passes 1
            // here and no second argument to deactivate.
            val acc = KioskAccessor.newInstance(anyContext, 2, false)
            acc.applyConfiguration(k)
            return this.packageResultWithId(PackageStatus.Success)
        } catch (e: PlatformPackageException) {
            return e.packageResult
        } catch (e: Exception) {
            // Anything else, including a failure inside applyConfiguration, becomes an Error
            // result with status 500 and the exception message, or a fixed text when the message
            // is null.
            return this.packageResultWithId(PackageStatus.Error, true, 500, e.message ?: "An unknown error occurred")
        }
    }

    override fun remove(): PackageResult {
        try {
            // Success is returned whenever deactivate returns normally.
            KioskAccessor.deactivate(anyContext, 2)
            return this.packageResultWithId(PackageStatus.Success)
        } catch (e: PlatformPackageException) {
            return e.packageResult
        } catch (e: Exception) {
            return this.packageResultWithId(PackageStatus.Error, true, 500, e.message ?: "An unknown error occurred")
        }
    }


}
