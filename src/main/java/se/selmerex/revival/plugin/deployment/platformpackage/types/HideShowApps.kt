/*
 * Hides and shows apps on the device through the DeviceAdmin API, and only works when the app is
 * device owner or profile owner. Ten boolean members each map to a fixed package-name constant.
 * blacklist names any packages to hide, and whitelist names packages to show. install pushes every
 * flag to the device, so a false flag actively unhides its app. remove asks PlatformPackageManager
 * for the other HideShowApps packages and unhides only apps that none of them still hide, so
 * several packages of this type share one device state. A failure on a single app is written to
 * the engine log and does not change the returned result.
 */
package se.selmerex.revival.plugin.deployment.platformpackage.types

import android.content.Context
import android.text.TextUtils

import se.selmerex.revival.core.dm.DeviceAdmin
import se.selmerex.revival.core.dm.DeviceAdminCreator
import se.selmerex.revival.plugin.deployment.platformpackage.PackageMember
import se.selmerex.revival.plugin.deployment.platformpackage.PackageName
import se.selmerex.revival.plugin.deployment.platformpackage.PackageResult
import se.selmerex.revival.plugin.deployment.platformpackage.PackageStatus
import se.selmerex.revival.plugin.deployment.platformpackage.PackageType
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackage
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackageManager
import se.selmerex.revival.plugin.deployment.platformpackage.anyContext
import se.selmerex.revival.plugin.deployment.platformpackage.writeToEngineLog
import se.selmerex.util.Util

@PackageName(name = "HideShowApps", type = PackageType.HideShowApps)
class HideShowApps : PlatformPackage(PackageType.HideShowApps) {

    /**
     * Each flag has the same effect: true hides its app at install and false shows it.
     */
    @PackageMember(name = "facebook") var facebook: Boolean = false

    @PackageMember(name = "facebookmessenger") var facebookmessenger: Boolean = false

    @PackageMember(name = "googlechrome") var googlechrome: Boolean = false

    @PackageMember(name = "googlemap") var googlemap: Boolean = false

    @PackageMember(name = "googlephoto") var googlephoto: Boolean = false

    @PackageMember(name = "linkedin") var linkedin: Boolean = false

    @PackageMember(name = "skype") var skype: Boolean = false

    @PackageMember(name = "twitter") var twitter: Boolean = false

    @PackageMember(name = "whatsapp") var whatsapp: Boolean = false

    @PackageMember(name = "youtube") var youtube: Boolean = false

    /**
     * These package names are the targets of the ten flags in install and remove.
     */
    val GOOGLE_PHOTO = "com.google.android.apps.photos"

    val GOOGLE_MAPS = "com.google.android.apps.maps"

    val GOOGLE_CHROME = "com.android.chrome"

    val GOOGLE_YOUTUBE = "com.google.android.youtube"

    val FACEBOOK_APP = "com.facebook.katana"

    val FACEBOOK_MESSENGER_APP = "com.facebook.orca"

    val LINKEDIN = "com.linkedin.android"
    val TWITTER = "com.twitter.android"
    val WHATSAPP = "com.whatsapp"
    val SKYPE = "com.skype.raider"

    /**
     * Entries are trimmed before use, and entries that are blank after trimming are skipped.
     */
    @PackageMember(name = "blacklist") var blacklist = ArrayList<String>()
    /**
     * The whitelist is applied after the blacklist in install, so a package listed in both ends up
     * visible. remove never touches whitelist entries.
     */
    @PackageMember(name = "whitelist") var whitelist = ArrayList<String>()

    /**
     * Returns 422 Rejected unless the app is device owner or profile owner; no member values are
     * checked here.
     */
    override fun accept(): PackageResult {
        val deviceAdmin = DeviceAdminCreator.newInstance(anyContext)

        if (!deviceAdmin.isRevivalDeviceOwner() && !deviceAdmin.isRevivalProfileOwner()) {
            return packageResultWithId(status = PackageStatus.Rejected, shouldAbort = true, code = 422, message = "User not device or profile owner.")
        }
        return packageResultWithId(PackageStatus.Accepted, shouldAbort = true);
    }

    /**
     * Fixed flags are applied first, then the blacklist, then the whitelist, and each later call
     * overrides earlier ones for the same package. hideApplication catches its own exceptions, so
     * the outer catch only sees failures from other calls, such as creating the device admin.
     */
    override fun install(): PackageResult {
        try {
            val context = anyContext
            val deviceAdmin = DeviceAdminCreator.newInstance(context)

            hideApplication(deviceAdmin, context, GOOGLE_CHROME, googlechrome)
            hideApplication(deviceAdmin, context, GOOGLE_PHOTO, googlephoto)
            hideApplication(deviceAdmin, context, GOOGLE_MAPS, googlemap)
            hideApplication(deviceAdmin, context, GOOGLE_YOUTUBE, youtube)

            hideApplication(deviceAdmin, context, FACEBOOK_APP, facebook)
            hideApplication(deviceAdmin, context, FACEBOOK_MESSENGER_APP, facebookmessenger)
            hideApplication(deviceAdmin, context, TWITTER, twitter)
            hideApplication(deviceAdmin, context, WHATSAPP, whatsapp)
            hideApplication(deviceAdmin, context, LINKEDIN, linkedin)
            hideApplication(deviceAdmin, context, SKYPE, skype)

            if (blacklist.isNotEmpty()) {
                hideApplications(deviceAdmin, context, blacklist, hidden = true)
            }

            if (whitelist.isNotEmpty()) {
                hideApplications(deviceAdmin, context, whitelist, hidden = false)
            }
        } catch (ex: Exception) {
            return packageResultWithId(
                    status = PackageStatus.Error,
                    shouldAbort = true, code = 500,
                    message = ex.message ?: "An unknown error occurred")
        }

        return packageResultWithId(PackageStatus.Success)
    }

    override fun remove(): PackageResult {
        try {
            val context = anyContext
            val deviceAdmin = DeviceAdminCreator.newInstance(context)
            // These are the packages of this type that the manager returns for this one; their
            // flags and blacklists decide what stays hidden.
            val allHideShowApps = PlatformPackageManager.instance.getOtherPackagesOfSameType<HideShowApps>(this)
            if (allHideShowApps.isNotEmpty()) {

                // An app stays hidden if any one of the other packages still sets its flag. For
                // example, if one of two others has googlechrome = true, Chrome is left as it is.
                val hasGooglechrome = allHideShowApps.any { it.googlechrome }
                if (!hasGooglechrome) {
                    hideApplication(deviceAdmin, context, GOOGLE_CHROME, false);
                }

                val hasGooglephoto = allHideShowApps.any { it.googlephoto }
                if (!hasGooglephoto) {
                    hideApplication(deviceAdmin, context, GOOGLE_PHOTO, false);
                }

                val hasGoogleMaps = allHideShowApps.any { it.googlemap }
                if (!hasGoogleMaps) {
                    hideApplication(deviceAdmin, context, GOOGLE_MAPS, false);
                }

                val hasYoutube = allHideShowApps.any { it.youtube }
                if (!hasYoutube) {
                    hideApplication(deviceAdmin, context, GOOGLE_YOUTUBE, false);
                }

                val hasFacebook = allHideShowApps.any { it.facebook }
                if (!hasFacebook) {
                    hideApplication(deviceAdmin, context, FACEBOOK_APP, false);
                }

                val hasFacebookmessenger = allHideShowApps.any { it.facebookmessenger }
                if (!hasFacebookmessenger) {
                    hideApplication(deviceAdmin, context, FACEBOOK_MESSENGER_APP, false);
                }

                val hasTwitter = allHideShowApps.any { it.twitter }
                if (!hasTwitter) {
                    hideApplication(deviceAdmin, context, TWITTER, false);
                }

                val hasWhatsapp = allHideShowApps.any { it.whatsapp }
                if (!hasWhatsapp) {
                    hideApplication(deviceAdmin, context, WHATSAPP, false);
                }

                val hasLinkedin = allHideShowApps.any { it.linkedin }
                if (!hasLinkedin) {
                    hideApplication(deviceAdmin, context, LINKEDIN, false);
                }

                val hasSkype = allHideShowApps.any { it.skype }
                if (!hasSkype) {
                    hideApplication(deviceAdmin, context, SKYPE, false);
                }

                // Only show blacklisted apps that no other package still hides
                val intersectedApps = allHideShowApps.map { it.blacklist.toSet().intersect(blacklist) }.flatten()
                // For example, with this blacklist [a, b, c] and other blacklists [b] and [c, d],
                // the intersection gives [b, c], so only a is shown. The whitelists of the other
                // packages are not consulted.
                val appsToShow = blacklist.subtract(intersectedApps).toList()
                if (appsToShow.isNotEmpty()) {
                    hideApplications(deviceAdmin, context, appsToShow, hidden = false)
                }
            } else {
                // With no other package of this type, all ten fixed apps are shown and every
                // blacklist entry is unhidden.
                hideApplication(deviceAdmin, context, GOOGLE_CHROME, false);
                hideApplication(deviceAdmin, context, GOOGLE_PHOTO, false);
                hideApplication(deviceAdmin, context, GOOGLE_MAPS, false);
                hideApplication(deviceAdmin, context, GOOGLE_YOUTUBE, false);
                hideApplication(deviceAdmin, context, FACEBOOK_APP, false);
                hideApplication(deviceAdmin, context, FACEBOOK_MESSENGER_APP, false);
                hideApplication(deviceAdmin, context, TWITTER, false);
                hideApplication(deviceAdmin, context, WHATSAPP, false);
                hideApplication(deviceAdmin, context, LINKEDIN, false);
                hideApplication(deviceAdmin, context, SKYPE, false);

                if (blacklist.isNotEmpty()) {
                    hideApplications(deviceAdmin, context, blacklist, hidden = false)
                }
            }
        } catch (ex: Exception) {
            return packageResultWithId(
                    status = PackageStatus.Error,
                    shouldAbort = true, code = 500,
                    message = ex.message ?: "An unknown error occurred")
        }
        return packageResultWithId(PackageStatus.Success)
    }

    /**
     * Resets every flag to false and empties both lists. It changes only these fields and does not
     * touch the device.
     */
    private fun clear() {
        googlechrome = false
        googlephoto = false
        googlemap = false
        youtube = false
        facebook = false
        facebookmessenger = false
        twitter = false
        whatsapp = false
        linkedin = false
        skype = false
        blacklist.clear()
        whitelist.clear()
    }

    /**
     * The result text starts as "not installed" and is replaced only when setApplicationHidden is
     * actually called.
     */
    private fun hideApplication(deviceAdmin: DeviceAdmin, context: Context, packagename: String, hidden: Boolean) {
        try {
            var result = packagename + " not installed"
            // A package named se.selmerex.revival is never passed to setApplicationHidden; only a
            // log line is written for it.
            if (packagename == "se.selmerex.revival") {
                writeToEngineLog("Cannot hide the Snow application")
            } else if (Util.isPackageInstalled(context, packagename) || deviceAdmin.isApplicationHidden(packagename)) {
                // The value returned by setApplicationHidden is added to the log text as it is.
                result = packagename + " " + deviceAdmin.setApplicationHidden(packagename, hidden)
            }
            writeToEngineLog("Show/Hide " + result, 5)
        } catch (ex: Exception) {
            // The exception is logged and swallowed, so callers such as install and remove still
            // report Success.
            writeToEngineLog(ex.message ?: "Unknown error", 5)
        }
    }

    /**
     * Applies hideApplication to each list entry with the same hidden value, in list order.
     */
    private fun hideApplications(deviceAdmin: DeviceAdmin, context: Context, applications: List<String>, hidden: Boolean) {
        if (applications.isNotEmpty()) {
            val appListString = StringBuilder()

            applications.forEach {
                // Strips every character with a code at or below a space from both ends, including
                // control characters, so " com.x\n" becomes "com.x".
                val appName = it.trim { c -> c <= ' ' }
                // Entries that are empty after trimming are skipped and never reach
                // hideApplication.
                if (!TextUtils.isEmpty(appName)) {
                    hideApplication(deviceAdmin, context, appName, hidden)
                    appListString.append(appName).append(";")
                }
            }
        }
    }

}
