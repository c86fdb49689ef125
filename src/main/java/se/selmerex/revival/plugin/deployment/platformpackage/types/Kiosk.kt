package se.selmerex.revival.plugin.deployment.platformpackage.types

import se.selmerex.revival.core.dm.DeviceAdminCreator
import se.selmerex.revival.plugin.deployment.kiosk.KioskAccessor
import se.selmerex.revival.plugin.deployment.platformpackage.IntermediatePackage
import se.selmerex.revival.plugin.deployment.platformpackage.NestedObject
import se.selmerex.revival.plugin.deployment.platformpackage.PackageName
import se.selmerex.revival.plugin.deployment.platformpackage.PackageResult
import se.selmerex.revival.plugin.deployment.platformpackage.PackageStatus
import se.selmerex.revival.plugin.deployment.platformpackage.PackageType
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackage
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackageException
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackageManager
import se.selmerex.revival.plugin.deployment.platformpackage.anyContext

@PackageName(name = "Kiosk", type = PackageType.Kiosk)
class Kiosk : PlatformPackage(PackageType.Kiosk) {

    class AllowedApp {
        var uniqueIdentifier: String = ""
        var displayName: String = ""
        var launchableByUser: Boolean = true

        constructor()

        constructor(uniqueIdentifier: String) : this() {
            this.uniqueIdentifier = uniqueIdentifier
        }
    }

    private inner class NestedAllowedApp: NestedObject<AllowedApp>(AllowedApp::class.simpleName!!.toLowerCase(), AllowedApp()) {
        override fun assign(name: String, value: String) {
            // Set the property 'name' on 'obj' to 'value'
            IntermediatePackage.mapValueToInstance(name, value, this.obj, { e -> })
        }

        override fun commit() {
            this@Kiosk.allowedApps.add(obj)
        }
    }

    var allowedApps: ArrayList<AllowedApp> = ArrayList()
    var unlockPassword: String = ""
    var backgroundColor: String = ""
    var textColor: String = ""
    var launcherApp: String = ""
    var allowHomeHwKey: Boolean = false
    var allowConfigWifi: Boolean = false
    var allowConfigBluetooth: Boolean = false
    var allowConfigDateTime: Boolean = false
    var stayAwake: Boolean = false
    var hideSnowApp: Boolean = false
    var logoImage: ByteArray = byteArrayOf()

    override fun accept(): PackageResult {
        try {
            val pm = PlatformPackageManager.getInstance()
            val pks = pm.getInstalledPackagesByType(this.packageType)
            if (pks.isNotEmpty() && (pks[0] as Kiosk).id != this.id)
                throw PlatformPackageException(this.packageResultWithId(PackageStatus.Rejected,
                    true, 409, "Another kiosk package is already installed and active"))
            if (!DeviceAdminCreator.newInstance(anyContext).isRevivalDeviceOwner())
                throw PlatformPackageException(this.packageResultWithId(PackageStatus.Rejected,
                    true, 400, "SDM must be the device owner to configure kiosk"))
            return this.packageResultWithId(PackageStatus.Accepted, false)
        } catch (e : PlatformPackageException) {
            return e.packageResult
        }
    }

    override fun install(): PackageResult {
        try {
            val k = KioskAccessor.newInstance(anyContext, 1,false )
            k.applyConfiguration(this)
            return this.packageResultWithId(PackageStatus.Success)
        } catch (e: PlatformPackageException) {
            return e.packageResult
        } catch (e: Exception) {
            return this.packageResultWithId(PackageStatus.Error, true, 500, e.message ?: "An unknown error occurred")
        }
    }

    override fun remove(): PackageResult {
        try {
            KioskAccessor.deactivate(anyContext)
            return this.packageResultWithId(PackageStatus.Success)
        } catch (e: PlatformPackageException) {
            return e.packageResult
        } catch (e: Exception) {
            return this.packageResultWithId(PackageStatus.Error, true, 500, e.message ?: "An unknown error occurred")
        }
    }

    override fun resolveNestedObject(name: String): NestedObject<*>? {
        return if (name == AllowedApp::class.simpleName!!.toLowerCase())
            NestedAllowedApp()
        else
            null
    }


}
