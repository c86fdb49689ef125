/*
 * Builds a deployable package that configures kiosk (lock-task) mode. Its plain settings are
 * filled by name through the @PackageMember annotations. Nested "allowedapp" objects are created
 * through resolveNestedObject and appended to allowedApps when they are committed. accept is the
 * gate before install: it rejects a second active package of this type and a device where the
 * device-owner check fails. install converts the collected fields into KioskSettings and applies
 * them through a KioskAccessor, and remove deactivates kiosk mode. install and remove turn any
 * exception into a PackageResult, while accept catches only PlatformPackageException.
 */
package se.selmerex.revival.plugin.deployment.platformpackage.types

import android.graphics.Color
import se.selmerex.revival.ResourceLocator
import se.selmerex.revival.core.dm.DeviceAdminCreator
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

@PackageName(name = "Kiosk", type = PackageType.Kiosk)
class Kiosk : PlatformPackage(PackageType.Kiosk) {

    /**
     * One entry in the kiosk allow list. launchableByUser defaults to true, so an entry that omits
     * it stays visible. The no-argument constructor gives the nested-object builder an empty
     * instance to fill field by field.
     */
    class AllowedApp {
        @PackageMember(name = "uniqueidentifier") var uniqueIdentifier: String = ""
        @PackageMember(name = "displayname") var displayName: String = ""
        @PackageMember(name = "launchablebyuser") var launchableByUser: Boolean = true

        constructor()

        /**
         * KioskSamsung.install uses this to add an entry from an identifier alone, keeping the
         * other defaults.
         */
        constructor(uniqueIdentifier: String) : this() {
            this.uniqueIdentifier = uniqueIdentifier
        }
    }

    /**
     * Builder for one nested object named "allowedapp", the lowercase simple class name.
     * resolveNestedObject makes a new builder, with a new AllowedApp, for each nested object, so
     * entries never share state.
     */
    private inner class NestedAllowedApp: NestedObject<AllowedApp>(AllowedApp::class.simpleName!!.lowercase(), AllowedApp()) {
        override fun assign(name: String, value: String) {
            // Set the property 'name' on 'obj' to 'value'
            IntermediatePackage.mapValueToInstance(name, value, this.obj, { e -> })
        }

        /**
         * Appends the filled entry without checking for duplicates, so two nested objects with the
         * same identifier give two list entries.
         */
        override fun commit() {
            this@Kiosk.allowedApps.add(obj)
        }
    }

    /**
     * Not annotated as a package member, so name mapping never sets it; it is filled only through
     * NestedAllowedApp.commit.
     */
    var allowedApps: ArrayList<AllowedApp> = ArrayList()
    @PackageMember(name = "unlockpassword") var unlockPassword: String = ""
    @PackageMember(name = "backgroundcolor") var backgroundColor: String = ""
    @PackageMember(name = "textcolor") var textColor: String = ""
    @PackageMember(name = "launcherapp") var launcherApp: String = ""
    @PackageMember(name = "allowhomehwkey") var allowHomeHwKey: Boolean = false
    @PackageMember(name = "allowconfigwifi") var allowConfigWifi: Boolean = false
    @PackageMember(name = "allowconfigbluetooth") var allowConfigBluetooth: Boolean = false
    @PackageMember(name = "allowconfigdatetime") var allowConfigDateTime: Boolean = false
    @PackageMember(name = "stayawake") var stayAwake: Boolean = false
    @PackageMember(name = "hidesnowapp") var hideSnowApp: Boolean = false
    @PackageMember(name = "logoimage") var logoImage: ByteArray = byteArrayOf()

    /**
     * The checks run in order and the first failure decides the result: the conflict check (409)
     * comes before the device-owner check (400). Only the first installed package of this type is
     * compared, so a package whose id matches it passes. Exceptions other than
     * PlatformPackageException are not caught here.
     */
    override fun accept(): PackageResult {
        try {
            val pm = PlatformPackageManager.instance
            val pks = pm.getInstalledPackagesByType<Kiosk>(this.packageType)
            if (pks.isNotEmpty() && pks[0].id != this.id)
                throw PlatformPackageException(this.packageResultWithId(PackageStatus.Rejected,
                    true, 409, "Another kiosk package is already installed and active"))
            if (!DeviceAdminCreator.newInstance(anyContext).isRevivalDeviceOwner())
                throw PlatformPackageException(this.packageResultWithId(PackageStatus.Rejected,
                    true, 400, "SDM must be the device owner to configure kiosk"))
            // Accepted with shouldAbort false; both rejections above set it true.
            return this.packageResultWithId(PackageStatus.Accepted, false)
        } catch (e : PlatformPackageException) {
            return e.packageResult
        }
    }

    /**
     * Settings are built before the accessor is used. A colour string Color.parseColor cannot read
     * throws IllegalArgumentException, which the generic catch turns into an Error result with
     * status 500 and that message.
     */
    override fun install(): PackageResult {
        try {
            val k = KioskAccessor.newInstance(anyContext, 1,false )
            k.applyConfiguration(toKioskSettings())
            return this.packageResultWithId(PackageStatus.Success)
        } catch (e: PlatformPackageException) {
            return e.packageResult
        } catch (e: Exception) {
            return this.packageResultWithId(PackageStatus.Error, true, 500, e.message ?: "An unknown error occurred")
        }
    }

    /**
     * Calls deactivate without the extra argument that KioskSamsung.remove passes.
     */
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

    /**
     * Only the name "allowedapp" is recognised; any other nested object name gets null.
     */
    override fun resolveNestedObject(name: String): NestedObject<*>? {
        return if (name == AllowedApp::class.simpleName!!.lowercase())
            NestedAllowedApp()
        else
            null
    }

    // The lock-task settings of this package (apps not launchable by the user are allowed but hidden)
    private fun toKioskSettings() = KioskSettings().also {
        it.configType = 1
        it.kioskApp = launcherApp
        // For example, an entry "com.example.app" with launchableByUser false becomes
        // "com.example.app:hidden"; with true it is passed unchanged.
        it.allowedApps = allowedApps.map { a -> if (a.launchableByUser) a.uniqueIdentifier else a.uniqueIdentifier + ":hidden" }
        it.allowHomeHwKey = allowHomeHwKey
        it.allowConfigWifi = allowConfigWifi
        it.allowConfigDateTime = allowConfigDateTime
        it.stayAwake = stayAwake
        // A blank value (empty or only whitespace) falls back to the named colour resource;
        // otherwise the string goes through Color.parseColor, for example "#FF0000".
        it.backgroundColor = if (backgroundColor.isBlank()) ResourceLocator.color.getColor(anyContext, "snow_background") else Color.parseColor(backgroundColor)
        it.textColor = if (textColor.isBlank()) ResourceLocator.color.getColor(anyContext, "snow_text_primary") else Color.parseColor(textColor)
        it.logoImage = logoImage
    }

}
