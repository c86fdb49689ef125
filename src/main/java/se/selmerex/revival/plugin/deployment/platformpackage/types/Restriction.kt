/*
 * Holds one restriction package's settings as boolean flags plus a runtime permission policy, and
 * pushes them to Android device policy and, where present, Samsung Knox. Both install and remove
 * first call ensureMostRestrictive, which reads the installed Restriction packages from
 * PlatformPackageManager and ORs their flags into this object. After that, the fields hold a
 * combined set rather than this package's own values. applyRestrictions then compares each field
 * with the live device state and adds or clears only what differs. clear resets the fields so that
 * a removal can rebuild the combined set from the packages that remain.
 */
package se.selmerex.revival.plugin.deployment.platformpackage.types

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.os.UserManager

import com.samsung.android.knox.EnterpriseDeviceManager
import com.samsung.android.knox.restriction.RestrictionPolicy

import se.selmerex.revival.Compability.isMarshmallowOrLater
import se.selmerex.revival.Compability.isNougatOrLater
import se.selmerex.revival.Compability.isOreoOrLater
import se.selmerex.revival.Compability.isPieOrLater
import se.selmerex.revival.Compability.isQOrLater
import se.selmerex.revival.Compability.isSamsungKnoxAvailable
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
import se.selmerex.util.SamsungKnox.querySupportedSdkVersion

@PackageName(name = "Restriction", type = PackageType.Restriction)
class Restriction: PlatformPackage(PackageType.Restriction) {

    /**
     * The merge in ensureMostRestrictive ranks these by strictness: AutoDeny beats AutoGrant, and
     * AutoGrant beats Prompt. Each value string equals its constant name.
     */
    enum class RuntimePermissionPolicy(val value: String) {
        Prompt("Prompt"),
        AutoGrant("AutoGrant"),
        AutoDeny("AutoDeny")
    }

    // Restrictions
    @PackageMember(name = "blockcamera") var blockCamera: Boolean = false
    /**
     * Each flag is one PackageMember, keyed by the lowercase name in its annotation; true means
     * the matching restriction should be active once the merged set is applied.
     */
    @PackageMember(name = "blockinstallapps") var blockInstallApps: Boolean = false
    @PackageMember(name = "blockuninstallapps") var blockUninstallApps: Boolean = false
    /**
     * This is the only flag that starts out true, so a package that omits it still blocks unknown
     * sources. clear() sets it to false, however, so a removal that leaves no packages unblocks
     * it.
     */
    @PackageMember(name = "blocksideloadingapps") var blockSideloadingApps: Boolean = true
    @PackageMember(name = "blockscreencapture") var blockScreenCapture: Boolean = false
    @PackageMember(name = "blockfactoryreset") var blockFactoryReset: Boolean = false
    @PackageMember(name = "blocklocation") var blockLocation: Boolean = false
    /**
     * This is pushed as no_config_screen_timeout, and only when the app is device owner and the
     * API 28 gate in applyRestrictions passes.
     */
    @PackageMember(name = "blockconfigscreentimeout") var blockconfigscreentimeout: Boolean = false
    /**
     * This is pushed as no_bluetooth, and only for a device owner on Oreo or later.
     */
    @PackageMember(name = "blockbluetooth") var blockbluetooth: Boolean = false
    @PackageMember(name = "blockconfigtethering") var blockconfigtethering = false
    @PackageMember(name = "blockconfigvpn") var blockconfigvpn = false
    @PackageMember(name = "blockcontentcapture") var blockcontentcapture = false
    @PackageMember(name = "blockcontentsuggestions") var blockcontentsuggestions = false
    @PackageMember(name = "blocksetwallpaper") var blocksetwallpaper = false
    @PackageMember(name = "blocksafeboot") var blocksafeboot = false
    @PackageMember(name = "blockmountphysicalmedia") var blockmountphysicalmedia = false
    @PackageMember(name = "blockusbfiletransfer") var blockusbfiletransfer = false
    @PackageMember(name = "blockadduser") var blockadduser = false
    @PackageMember(name = "blockremoveuser") var blockremoveuser = false
    @PackageMember(name = "blockuserswitch") var blockuserswitch = false
    @PackageMember(name = "blockdataroaming") var blockdataroaming = false
    @PackageMember(name = "blockwifidirect") var blockwifidirect = false
    @PackageMember(name = "blocksharingadminconfiguredwifi") var blocksharingadminconfiguredwifi = false

    // Runtime permission policy
    @PackageMember(name = "runtimepermissionpolicy", memberClass = RuntimePermissionPolicy::class) var runtimePermissionPolicy: RuntimePermissionPolicy = RuntimePermissionPolicy.Prompt

    // Samsung KNOX
    @PackageMember(name = "knoxblockwifidirect") var knoxblockwifidirect = false
    /**
     * Like the other two Knox flags, this is written inverted through RestrictionPolicy, because
     * Knox expresses each feature as allowed rather than blocked.
     */
    @PackageMember(name = "knoxblockdatasavermode") var knoxblockdatasavermode = false
    @PackageMember(name = "knoxblockpowersavingmode") var knoxblockpowersavingmode = false

    /**
     * Accepts every package without looking at its fields; nothing on the device is read or
     * changed at this stage.
     */
    override fun accept(): PackageResult {
        return packageResultWithId(PackageStatus.Accepted, false)
    }

    /**
     * Merges the other installed packages into this one before applying, so the device receives
     * the union of all restriction packages rather than only this package's flags. Any exception
     * becomes an Error result with code 500 and the exception message. That includes the one
     * applyRestrictions throws when the app lacks admin rights.
     */
    override fun install(): PackageResult {
        try {
            if(ensureMostRestrictive()) {
                applyRestrictions()
            } else {
                writeToEngineLog("This restriction package is less restrictive than already active restrictions. No changes will be made")
            }
            return packageResultWithId(PackageStatus.Success)
        } catch (e: Exception) {
            return packageResultWithId(PackageStatus.Error, true, 500, e.message ?: "An unknown error occurred")
        }
    }

    /**
     * ensureMostRestrictive has already rewritten the fields by the time the check below is read.
     * If it returns true, the fields hold the union of the other packages only, so applying them
     * lifts any restriction that just this package held.
     */
    override fun remove(): PackageResult {
        return try {

            // This was the only restriction package; reset all restriction properties.
            if (!ensureMostRestrictive()) {
                clear()
            }

            // This runs in both branches because the device has to be brought down to the new,
            // smaller set; skipping it would leave the removed package's restrictions active.
            applyRestrictions()
            packageResultWithId(PackageStatus.Success)
        } catch (e: Exception) {
            packageResultWithId(PackageStatus.Error, true, 500, e.message ?: "An unknown error occurred")
        }
    }

    /**
     * Turns this object's fields into the OR of all packages' flags and reports whether the merged
     * set should be applied. On Install the fields start with this package's own flags; on any
     * other operation they start cleared, so only the other packages count. bundleshouldbeadded
     * becomes true once another package adds a block this one lacked. Once true it is never reset,
     * because every check is guarded by !bundleshouldbeadded.
     */
    private fun ensureMostRestrictive(): Boolean {
        var bundleshouldbeadded = false
        // The loop skips entries whose id equals this package's id, and the removal check treats a
        // single entry with this id as the last package.
        val restrictions = PlatformPackageManager.instance.getInstalledPackagesByType<Restriction>(packageType)

        // The iterator is taken before clear() runs. clear() changes this object's fields, not the
        // list, and any entry that is this object is skipped by id.
        val restrictionsIterator = restrictions.iterator()
        // Any operation other than Install takes the removal path in the else branch.
        if(operation == PackageOperation.Install) {

            // No other restriction packages are installed, so this one applies as is.
            if(restrictions.size == 0) return true
        } else {

            // If this is the only package and we are removing it then there is no need to merge
            // any other package's flags.
            if(restrictions.size == 1 && restrictions[0].id == id) return false

            // Clear all restrictions but retain the current running id.
            // Then grab all restriction packages and OR that to the current restrictions.
            clear()

            // Restrictions were cleared, so an update is always needed.
            bundleshouldbeadded = true
        }

        // A false flag in another package never weakens this one; only true flags are carried
        // over. Example on install: this package blocks only the camera, and another blocks the
        // camera and USB transfer. After the loop both are true, and the update flag is true
        // because blockusbfiletransfer went from false to true.
        while (restrictionsIterator.hasNext()) {

            // Merge each other package's restrictions into this one.
            val restriction = restrictionsIterator.next()

            // Skip this package itself.
            if(restriction.id == id) continue

            if(restriction.blockCamera) {
                // Only a false-to-true change marks the set as needing an update. If this package
                // already blocked the camera, the assignment below changes nothing.
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockCamera }
                blockCamera = true
            }

            if(restriction.blockInstallApps) {
                // Same pattern as the camera check: each block below is ORed in, and it sets the
                // update flag only when this package did not already have it.
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockInstallApps }
                blockInstallApps = true
            }

            if(restriction.blockUninstallApps) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockUninstallApps }
                blockUninstallApps = true
            }

            if(restriction.blockSideloadingApps) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockSideloadingApps }
                blockSideloadingApps = true
            }

            if(restriction.blockScreenCapture) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockScreenCapture }
                blockScreenCapture = true
            }

            if(restriction.blockFactoryReset) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockFactoryReset }
                blockFactoryReset = true
            }

            if(restriction.blockLocation) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockLocation }
                blockLocation = true
            }

            if(restriction.blockconfigscreentimeout) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockconfigscreentimeout }
                blockconfigscreentimeout = true
            }

            if(restriction.blockbluetooth) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockbluetooth }
                blockbluetooth = true
            }

            if(restriction.blockconfigtethering) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockconfigtethering }
                blockconfigtethering = true
            }

            if(restriction.blockconfigvpn) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockconfigvpn }
                blockconfigvpn = true
            }

            if(restriction.blockcontentcapture) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockcontentcapture }
                blockcontentcapture = true
            }

            if(restriction.blockcontentsuggestions) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockcontentsuggestions }
                blockcontentsuggestions = true
            }

            if(restriction.blocksetwallpaper) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blocksetwallpaper }
                blocksetwallpaper = true
            }

            if(restriction.blocksafeboot) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blocksafeboot }
                blocksafeboot = true
            }

            if(restriction.blockmountphysicalmedia) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockmountphysicalmedia }
                blockmountphysicalmedia = true
            }

            if(restriction.blockusbfiletransfer) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockusbfiletransfer }
                blockusbfiletransfer = true
            }

            if(restriction.blockadduser) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockadduser }
                blockadduser = true
            }

            if(restriction.blockremoveuser) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockremoveuser }
                blockremoveuser = true
            }

            if(restriction.blockuserswitch) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockuserswitch }
                blockuserswitch = true
            }

            if(restriction.blockdataroaming) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !blockdataroaming }
                blockdataroaming = true
            }

            // The Knox flags merge the same way. The order of these checks does not matter, since
            // OR gives the same result in any order.
            if(restriction.knoxblockpowersavingmode) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !knoxblockpowersavingmode }
                knoxblockpowersavingmode = true
            }

            if(restriction.knoxblockdatasavermode) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !knoxblockdatasavermode }
                knoxblockdatasavermode = true
            }

            if(restriction.knoxblockwifidirect) {
                if(!bundleshouldbeadded) { bundleshouldbeadded = !knoxblockwifidirect }
                knoxblockwifidirect = true
            }
            // Policies merge by strictness, not by OR: AutoDeny from any package wins, AutoGrant
            // replaces only Prompt, and Prompt never replaces anything. Example: this package has
            // AutoGrant and another has Prompt. Neither branch runs, the policies still differ
            // afterwards, so the update flag stays as it was.
            if(restriction.runtimePermissionPolicy != runtimePermissionPolicy) {
                if(restriction.runtimePermissionPolicy == RuntimePermissionPolicy.AutoDeny) {
                    runtimePermissionPolicy = RuntimePermissionPolicy.AutoDeny
                } else if (restriction.runtimePermissionPolicy == RuntimePermissionPolicy.AutoGrant && runtimePermissionPolicy == RuntimePermissionPolicy.Prompt) {
                    runtimePermissionPolicy = RuntimePermissionPolicy.AutoGrant
                }

                // The other package's policy was adopted, so an update is needed.
                if(restriction.runtimePermissionPolicy == runtimePermissionPolicy) {
                    bundleshouldbeadded = true
                }
            }
        }

        // If we should apply a new bundle setting then return harder restriction.
        if(bundleshouldbeadded) { return true }

        // When installing, the merged restrictions hold all that is active and what this package adds.
        if(operation == PackageOperation.Install) return true

        return false
    }

    /**
     * Pushes the current field values to the device without reading other packages, so the caller
     * must merge first. Each setting is compared with the live value, and a write is sent only
     * when they differ. Settings outside a passing gate are left as they are on the device,
     * whether the gate is owner level, API level or Knox availability.
     */
    private fun applyRestrictions() {
        // A new admin helper is created on every call, and its isRevival checks decide which
        // groups below run.
        val deviceAdmin = DeviceAdminCreator.newInstance(anyContext)
        if (!deviceAdmin.isRevivalDeviceAdmin() && !deviceAdmin.isRevivalProfileOrDeviceOwner()) {
            // This is thrown before anything is changed; install and remove turn it into an Error
            // result with code 500.
            throw Exception("SDM must be set as Device Administrator or Profile/Device Owner")
        }
        writeToEngineLog("restrictions install")


        //camera
        if (deviceAdmin.isRevivalProfileOrDeviceOwner() || !isQOrLater()) {
            // Profile and device owners always reach this. A plain device administrator reaches it
            // only below API 29 and skips the camera entirely from API 29 on.
            if (blockCamera != deviceAdmin.getCameraDisabled()) {
                deviceAdmin.setCameraDisabled(blockCamera)
            }
        }


        // Everything from here on needs profile or device owner. A plain device administrator gets
        // at most the camera setting, and the other fields are ignored.
        if (deviceAdmin.isRevivalProfileOrDeviceOwner()) {
            // Used only to read the current state of user restrictions; every write below goes
            // through deviceAdmin.
            val userManager = anyContext.getSystemService(Context.USER_SERVICE) as UserManager

            //install app
            if (blockInstallApps != userManager.hasUserRestriction("no_install_apps")) {
                // Each user restriction follows this shape: when the wanted flag differs from
                // hasUserRestriction, the key is added when blocking and cleared otherwise.
                // Example: blockInstallApps=false while no_install_apps is set leads to
                // clearUserRestriction.
                if (blockInstallApps) {
                    deviceAdmin.addUserRestriction("no_install_apps")
                } else {
                    deviceAdmin.clearUserRestriction("no_install_apps")
                }
            }

            //uninstall app
            if (blockUninstallApps != userManager.hasUserRestriction("no_uninstall_apps")) {
                if (blockUninstallApps) {
                    deviceAdmin.addUserRestriction("no_uninstall_apps")
                } else {
                    deviceAdmin.clearUserRestriction("no_uninstall_apps")
                }
            }

            //block app install from unknown sources
            if (blockSideloadingApps != userManager.hasUserRestriction("no_install_unknown_sources")) {
                if (blockSideloadingApps) {
                    deviceAdmin.addUserRestriction("no_install_unknown_sources")
                } else {
                    deviceAdmin.clearUserRestriction("no_install_unknown_sources")
                }
            }

            //capture screen
            if (blockScreenCapture != deviceAdmin.getScreenCaptureDisabled()) {
                // Screen capture uses the dedicated admin getter and setter instead of a user
                // restriction key.
                deviceAdmin.setScreenCaptureDisabled(blockScreenCapture)
            }

            //block share location
            if (blockLocation != userManager.hasUserRestriction("no_share_location")) {
                if (blockLocation) {
                    deviceAdmin.addUserRestriction("no_share_location")
                } else {
                    deviceAdmin.clearUserRestriction("no_share_location")
                }
            }

            //VPN
            writeToEngineLog("VPN value: " + blockconfigvpn + " hasRestriction: " + userManager.hasUserRestriction("no_config_vpn"))
            // The VPN key is applied for profile owners as well as device owners, and the current
            // and wanted values are logged before any change.
            if (blockconfigvpn != userManager.hasUserRestriction("no_config_vpn")) {
                if (blockconfigvpn) {
                    writeToEngineLog("VPN addUserRestriction")
                    deviceAdmin.addUserRestriction("no_config_vpn")
                } else {
                    writeToEngineLog("VPN clearUserRestriction")
                    deviceAdmin.clearUserRestriction("no_config_vpn")
                }
            }

            // Content capture, API 29 or later
            if (isQOrLater()) {
                // Skipped below API 29, which leaves whatever the device already has for this key.
                if (blockcontentcapture != userManager.hasUserRestriction("no_content_capture")) {
                    if (blockcontentcapture) {
                        deviceAdmin.addUserRestriction("no_content_capture")
                    } else {
                        deviceAdmin.clearUserRestriction("no_content_capture")
                    }
                }
            }

            // Content suggestions, API 29 or later
            if (isQOrLater()) {
                // This has the same API 29 gate as content capture. Below it,
                // blockcontentsuggestions has no effect.
                if (blockcontentsuggestions != userManager.hasUserRestriction("no_content_suggestions")) {
                    if (blockcontentsuggestions) {
                        deviceAdmin.addUserRestriction("no_content_suggestions")
                    } else {
                        deviceAdmin.clearUserRestriction("no_content_suggestions")
                    }
                }
            }


            //set wallpaper
            if (isNougatOrLater()) {
                writeToEngineLog("Wallpaper value: " + blocksetwallpaper + " hasRestriction: " + userManager.hasUserRestriction("no_set_wallpaper"))
                // Skipped below Nougat, where blocksetwallpaper is ignored.
                if (blocksetwallpaper != userManager.hasUserRestriction("no_set_wallpaper")) {
                    if (blocksetwallpaper) {
                        writeToEngineLog("Wallpaper addUserRestriction")
                        deviceAdmin.addUserRestriction("no_set_wallpaper")
                    } else {
                        writeToEngineLog("Wallpaper clearUserRestriction")
                        deviceAdmin.clearUserRestriction("no_set_wallpaper")
                    }
                }
            }

            // Runtime permissions framework, API 23 or later
            if (isMarshmallowOrLater()) {
                // runtimePermissionFromEnum maps the merged policy to a DevicePolicyManager
                // constant. That constant is compared with getPermissionPolicy, so
                // setPermissionPolicy runs only on a change.
                if (runtimePermissionFromEnum() != deviceAdmin.getPermissionPolicy()) {
                    deviceAdmin.setPermissionPolicy(runtimePermissionFromEnum())
                }
            }

            // These require the application to be device owner.
            if(deviceAdmin.isRevivalDeviceOwner()) {
                // Block factory reset
                if (blockFactoryReset != userManager.hasUserRestriction("no_factory_reset")) {
                    // A profile owner never reaches this group, so blockFactoryReset and every
                    // flag below take effect only when the app is device owner.
                    if (blockFactoryReset) {
                        deviceAdmin.addUserRestriction("no_factory_reset")
                    } else {
                        deviceAdmin.clearUserRestriction("no_factory_reset")
                    }
                }

                // Screen timeout, API 28 or later
                if (isPieOrLater()) {
                    // Unlike the other keys, the values here are logged only inside the mismatch
                    // branch, so a matching state writes no log line.
                    if (blockconfigscreentimeout != userManager.hasUserRestriction("no_config_screen_timeout")) {
                        writeToEngineLog("Screen timeout value: " + blockconfigscreentimeout + " hasRestriction: " + userManager.hasUserRestriction("no_config_screen_timeout"))
                        if (blockconfigscreentimeout) {
                            writeToEngineLog("Screen timeout addUserRestriction")
                            deviceAdmin.addUserRestriction("no_config_screen_timeout")
                        } else {
                            writeToEngineLog("Screen timeout clearUserRestriction")
                            deviceAdmin.clearUserRestriction("no_config_screen_timeout")
                        }
                    }
                }

                //block bluetooth, Oreo or later
                if (isOreoOrLater()) {
                    writeToEngineLog("tethering value: " + blockbluetooth + " hasRestriction: " + userManager.hasUserRestriction("no_bluetooth"))
                    // The log lines around this key carry the tethering label while the key is
                    // no_bluetooth, so bluetooth changes appear in the engine log under that
                    // label.
                    if (blockbluetooth != userManager.hasUserRestriction("no_bluetooth")) {
                        if (blockbluetooth) {
                            writeToEngineLog("tethering addUserRestriction")
                            deviceAdmin.addUserRestriction("no_bluetooth")
                        } else {
                            writeToEngineLog("tethering clearUserRestriction")
                            deviceAdmin.clearUserRestriction("no_bluetooth")
                        }
                    }
                }

                //tethering
                writeToEngineLog("tethering value: " + blockconfigtethering + " hasRestriction: " + userManager.hasUserRestriction("no_config_tethering"))
                // Tethering, safe boot, physical media, USB transfer, add user and remove user
                // have no API gate here; they only need device owner.
                if (blockconfigtethering != userManager.hasUserRestriction("no_config_tethering")) {
                    if (blockconfigtethering) {
                        writeToEngineLog("tethering addUserRestriction")
                        deviceAdmin.addUserRestriction("no_config_tethering")
                    } else {
                        writeToEngineLog("tethering clearUserRestriction")
                        deviceAdmin.clearUserRestriction("no_config_tethering")
                    }
                }

                //safeboot
                writeToEngineLog("Safe boot value: " + blocksafeboot + " hasRestriction: " + userManager.hasUserRestriction("no_safe_boot"))
                if (blocksafeboot != userManager.hasUserRestriction("no_safe_boot")) {
                    if (blocksafeboot) {
                        writeToEngineLog("Safe boot addUserRestriction")
                        deviceAdmin.addUserRestriction("no_safe_boot")
                    } else {
                        writeToEngineLog("Safe boot clearUserRestriction")
                        deviceAdmin.clearUserRestriction("no_safe_boot")
                    }
                }

                //mount
                writeToEngineLog("Mount value: " + blockmountphysicalmedia + " hasRestriction: " + userManager.hasUserRestriction("no_physical_media"))
                // The no_physical_media key is driven by blockmountphysicalmedia.
                if (blockmountphysicalmedia != userManager.hasUserRestriction("no_physical_media")) {
                    if (blockmountphysicalmedia) {
                        writeToEngineLog("Mount addUserRestriction")
                        deviceAdmin.addUserRestriction("no_physical_media")
                    } else {
                        writeToEngineLog("Mount clearUserRestriction")
                        deviceAdmin.clearUserRestriction("no_physical_media")
                    }
                }

                //usb
                writeToEngineLog("USB value: " + blockusbfiletransfer + " hasRestriction: " + userManager.hasUserRestriction("no_usb_file_transfer"))
                if (blockusbfiletransfer != userManager.hasUserRestriction("no_usb_file_transfer")) {
                    if (blockusbfiletransfer) {
                        writeToEngineLog("USB addUserRestriction")
                        deviceAdmin.addUserRestriction("no_usb_file_transfer")
                    } else {
                        writeToEngineLog("USB clearUserRestriction")
                        deviceAdmin.clearUserRestriction("no_usb_file_transfer")
                    }
                }

                //adduser
                writeToEngineLog("Add user value: " + blockadduser + " hasRestriction: " + userManager.hasUserRestriction("no_add_user"))
                // The add-user and remove-user keys are driven independently, so a package can
                // block one without the other.
                if (blockadduser != userManager.hasUserRestriction("no_add_user")) {
                    if (blockadduser) {
                        writeToEngineLog("Add user addUserRestriction")
                        deviceAdmin.addUserRestriction("no_add_user")
                    } else {
                        writeToEngineLog("Add user clearUserRestriction")
                        deviceAdmin.clearUserRestriction("no_add_user")
                    }
                }

                //removeuser
                writeToEngineLog("Remove user value: " + blockremoveuser + " hasRestriction: " + userManager.hasUserRestriction("no_remove_user"))
                if (blockremoveuser != userManager.hasUserRestriction("no_remove_user")) {
                    if (blockremoveuser) {
                        writeToEngineLog("Remove user addUserRestriction")
                        deviceAdmin.addUserRestriction("no_remove_user")
                    } else {
                        writeToEngineLog("Remove user clearUserRestriction")
                        deviceAdmin.clearUserRestriction("no_remove_user")
                    }
                }

                //switch user
                if (isPieOrLater()) {
                    writeToEngineLog("Switch user value: " + blockuserswitch + " hasRestriction: " + userManager.hasUserRestriction("no_user_switch"))
                    // This runs only when the API 28 gate above passes; on older releases
                    // blockuserswitch has no effect.
                    if (blockuserswitch != userManager.hasUserRestriction("no_user_switch")) {
                        if (blockuserswitch) {
                            writeToEngineLog("Switch user addUserRestriction")
                            deviceAdmin.addUserRestriction("no_user_switch")
                        } else {
                            writeToEngineLog("Switch user clearUserRestriction")
                            deviceAdmin.clearUserRestriction("no_user_switch")
                        }
                    }
                }

                //data roaming
                if (isNougatOrLater()) {
                    writeToEngineLog("Data roaming value: " + blockdataroaming + " hasRestriction: " + userManager.hasUserRestriction("no_data_roaming"))
                    // This runs only when the Nougat gate above passes; on older releases
                    // blockdataroaming is ignored.
                    if (blockdataroaming != userManager.hasUserRestriction("no_data_roaming")) {
                        if (blockdataroaming) {
                            writeToEngineLog("Data roaming addUserRestriction")
                            deviceAdmin.addUserRestriction("no_data_roaming")
                        } else {
                            writeToEngineLog("Data roaming clearUserRestriction")
                            deviceAdmin.clearUserRestriction("no_data_roaming")
                        }
                    }
                }

                // Entered when any Knox flag is set, or when operation is Uninstall even with all
                // three false, so that a cleared set can re-allow the Knox features. On Install
                // with all three false, nothing is sent to Knox. Like this whole group, it runs
                // only for device owners.
                if (knoxblockpowersavingmode|| knoxblockdatasavermode || knoxblockwifidirect || operation == PackageOperation.Uninstall) {
                    if (isSamsungKnoxAvailable(anyContext)) {
                        // querySupportedSdkVersion(20) gates the Knox calls; when it returns
                        // false, only a log line is written and no Knox setting changes.
                        if (querySupportedSdkVersion(20)) {
                            val enterpriseDeviceManager: EnterpriseDeviceManager = EnterpriseDeviceManager.getInstance(anyContext)
                            writeToEngineLog("knox restrictions: " + knoxblockpowersavingmode + "  " + knoxblockdatasavermode + "  " + knoxblockwifidirect)
                            val restrictionPolicy: RestrictionPolicy = enterpriseDeviceManager.getRestrictionPolicy()
                            // Knox reports allowed while the field means blocked, so equal values
                            // signal a mismatch. Example: isWifiDirectAllowed()=true with
                            // knoxblockwifidirect=true gives allowWifiDirect(false); allowed=false
                            // with the flag false gives allowWifiDirect(true).
                            if (restrictionPolicy.isWifiDirectAllowed() == knoxblockwifidirect) {
                                restrictionPolicy.allowWifiDirect(!knoxblockwifidirect)
                            }
                            if (restrictionPolicy.isDataSavingAllowed() == knoxblockdatasavermode) {
                                restrictionPolicy.allowDataSaving(!knoxblockdatasavermode)
                            }
                            if (restrictionPolicy.isPowerSavingModeAllowed() == knoxblockpowersavingmode) {
                                restrictionPolicy.allowPowerSavingMode(!knoxblockpowersavingmode)
                            }
                            // The three values are read back after the writes, so the log shows
                            // the state Knox reports rather than the wanted one.
                            writeToEngineLog("knox state: " + restrictionPolicy.isPowerSavingModeAllowed() + "  " + restrictionPolicy.isDataSavingAllowed() + "  " + restrictionPolicy.isWifiDirectAllowed())
                        } else {
                            writeToEngineLog("Samsung Knox available, but Knox SDK version too low")
                        }
                    } else {
                        writeToEngineLog("Samsung Knox not available on device")
                    }
                }
            }
        }
    }

    /**
     * Resets the flags that ensureMostRestrictive merges, plus the policy, to their least
     * restrictive values; the package id is not touched here. remove relies on this to start from
     * nothing before the remaining packages are ORed back in.
     */
    private fun clear() {
        blockCamera = false
        blockInstallApps = false
        blockUninstallApps = false
        // Set to false even though the declared default is true, so a cleared object blocks no
        // sideloading.
        blockSideloadingApps = false
        blockScreenCapture = false
        blockFactoryReset = false
        blockLocation = false
        blockconfigscreentimeout = false
        blockbluetooth = false
        blockconfigtethering = false
        blockconfigvpn = false
        blockcontentcapture = false
        blockcontentsuggestions = false
        blocksetwallpaper = false
        blocksafeboot = false
        blockmountphysicalmedia = false
        blockusbfiletransfer = false
        blockadduser = false
        blockremoveuser = false
        blockuserswitch = false
        blockdataroaming = false
        knoxblockwifidirect = false
        knoxblockdatasavermode = false
        knoxblockpowersavingmode = false

        // Prompt is the least strict policy, so the merge can only move it toward AutoGrant or
        // AutoDeny.
        runtimePermissionPolicy = RuntimePermissionPolicy.Prompt

    }

    /**
     * The enum has three values, so the else branch covers only AutoDeny and maps it to
     * PERMISSION_POLICY_AUTO_DENY.
     */
    private fun runtimePermissionFromEnum(): Int {
        return when (runtimePermissionPolicy) {
            RuntimePermissionPolicy.Prompt -> { DevicePolicyManager.PERMISSION_POLICY_PROMPT }
            RuntimePermissionPolicy.AutoGrant -> { DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT }
            else -> { DevicePolicyManager.PERMISSION_POLICY_AUTO_DENY }
        }
    }
}
