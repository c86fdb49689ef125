/*
 * Installs an APK fetched from a URL, using device-owner admin calls when the app is device owner
 * and Samsung Knox's application policy otherwise. accept() checks that one of these routes is
 * usable and that a URL is set. install() works in two phases keyed on the package status: the
 * first call enqueues a hidden DownloadManager download and saves its id in extra.extra1, and
 * later calls, while the status is Running or Pending, poll that download and install the file
 * once it has succeeded. A DownloadCompletedReceiver registered at enqueue time notifies
 * PlatformPackageManager with the package id when the download ends. The installed package name is
 * kept in extra.uninstallInfo so that remove() can cancel a pending download, delete the file and
 * uninstall the app.
 */
package se.selmerex.revival.plugin.deployment.platformpackage.types

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment

import androidx.core.content.ContextCompat

import com.samsung.android.knox.EnterpriseDeviceManager

import java.io.File

import se.selmerex.revival.Compability
import se.selmerex.revival.core.dm.DeviceAdminCreator
import se.selmerex.revival.pkg.PackageInstallManager
import se.selmerex.revival.plugin.deployment.platformpackage.PackageMember
import se.selmerex.revival.plugin.deployment.platformpackage.PackageName
import se.selmerex.revival.plugin.deployment.platformpackage.PackageResult
import se.selmerex.revival.plugin.deployment.platformpackage.PackageStatus
import se.selmerex.revival.plugin.deployment.platformpackage.PackageType
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackage
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackageException
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackageManager
import se.selmerex.revival.plugin.deployment.platformpackage.anyContext
import se.selmerex.revival.plugin.deployment.platformpackage.writeToEngineLog
import se.selmerex.util.Util

/*
 * INSTALL APP FROM FILE:
 * As device owner (Marshmallow or later): device admin.
 * Otherwise on Samsung devices: Knox.
 *
 * Installs an app from a file at a given URL. Must be a valid APK file.
 */
@PackageName(name = "ApplicationFromFile", type = PackageType.ApplicationFromFile)
class ApplicationFromFile : PlatformPackage(PackageType.ApplicationFromFile)
{
    /**
     * Kept in the companion so DownloadCompletedReceiver, which has no outer instance, can query
     * download state too.
     */
    companion object
    {
        // Looks up a single DownloadManager entry by id and maps its numeric status and reason
        // codes to readable text.
        fun readDownloadStatus(context: Context, downloadId: Long): DownloadStatus
        {
            val query = DownloadManager.Query()
            query.setFilterById(downloadId)

            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            val cursor = downloadManager.query(query)

            // No row means no entry with this id exists, for example after it was removed; the -1
            // status matches no DownloadManager status, so install() falls into its else branch
            // and reports Running.
            if (!cursor.moveToFirst())
            {
                cursor.close()
                return DownloadStatus(-1)
            }

            val statusCode = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
            val reasonCode = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
            val localFile = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))

            val statusText: String
            val reasonText: String

            when (statusCode)
            {
            // Reason codes are only turned into text for failed and paused downloads; a code not
            // listed gives an empty reason.
            DownloadManager.STATUS_FAILED ->
                    {
                        statusText = "STATUS_FAILED"
                        reasonText = when (reasonCode)
                        {
                            DownloadManager.ERROR_CANNOT_RESUME -> "Cannot resume"
                            DownloadManager.ERROR_DEVICE_NOT_FOUND -> "Device not found"
                            DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "File already exists"
                            DownloadManager.ERROR_FILE_ERROR -> "File error"
                            DownloadManager.ERROR_HTTP_DATA_ERROR -> "HTTP data error"
                            DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Insufficient space"
                            DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "Too many redirects"
                            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "Unhandled HTTP code"
                            DownloadManager.ERROR_UNKNOWN -> "Unknown error"
                            else -> ""
                        }
                    }
            DownloadManager.STATUS_PAUSED -> {
                statusText = "STATUS_PAUSED"
                reasonText = when (reasonCode) {
                    DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "Queued for Wi-fi"
                    DownloadManager.PAUSED_UNKNOWN -> "Paused for unknown reason"
                    DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "Waiting for network"
                    DownloadManager.PAUSED_WAITING_TO_RETRY -> "Waiting to retry"
                    else -> ""
                }
            }
            DownloadManager.STATUS_PENDING -> {
                statusText = "Pending download"
                reasonText = ""
            }
            DownloadManager.STATUS_RUNNING -> {
                statusText = "Downloading"
                reasonText = ""
            }
            DownloadManager.STATUS_SUCCESSFUL -> {
                statusText = "STATUS_SUCCESSFUL"
                // On success the reason text carries the local URI of the downloaded file
                reasonText = localFile
            }
            else -> {
                statusText = ""
                reasonText = ""
            }
            }

            // Closed on this path as well as on the early return above, so the cursor is released
            // on both exits.
            cursor.close()

            return DownloadStatus(statusCode, statusText, reasonCode, reasonText)
        }
    }

    /*
     * The source URL.
     */
    @PackageMember(name = "sourceurl") var sourceUrl: String = ""

    /*
     * The uninstallation policy.
     */
    @PackageMember(name = "allowuninstall") var allowUninstall: Boolean = false

    /**
     * Only read on the device-owner path, where it is passed to PackageInstallManager.installApp;
     * the Knox path does not use it.
     */
    @PackageMember(name = "createshortcut") var createShortcut: Boolean = false;

    /**
     * Rejections are built as PlatformPackageException and unwrapped in the catch, so the first
     * failing check decides the result; the Accepted result is non-final.
     */
    override fun accept(): PackageResult
    {
        return try
        {
            // Device owner is checked first, so a Samsung device where the app is device owner
            // takes the admin route, the same order installApp and remove() use.
            if (Compability.isMarshmallowOrLater() && DeviceAdminCreator.newInstance(anyContext).isRevivalDeviceOwner())
            {
                // OK! This is fine
            }
            else if (Compability.isSamsungDevice())
            {
                // A Samsung device without Knox available is rejected with 422; one that passes
                // falls through to the URL check.
                if (Compability.isSamsungKnoxAvailable(anyContext) == false)
                    throw PlatformPackageException(
                            packageResultWithId(PackageStatus.Rejected, true, 422,
                                    "Install app is supported on this device but Samsung Knox's Terms of Use has not been acknowledged by the user"))
            }
            else
            {
                throw PlatformPackageException(packageResultWithId(PackageStatus.Rejected, true, 422,
                        "Install app is not supported on this device: SDM is not device owner or not a Samsung device"))
            }

            // The URL is checked only after the platform checks, so an unsupported device reports
            // 422 even when the URL is also missing.
            if (sourceUrl.isNullOrBlank())
                throw PlatformPackageException(
                        packageResultWithId(PackageStatus.Rejected, true, 400, "No source URL specified"))

            packageResultWithId(PackageStatus.Accepted, false)
        }
        catch (e: PlatformPackageException)
        {
            e.packageResult
        }
    }

    override fun install(): PackageResult
    {
        val result = try
        {
            // Running or Pending means an earlier call already enqueued a download, so its saved
            // id is polled instead of starting a new one.
            if (status == PackageStatus.Running || status == PackageStatus.Pending)
            {
                if (extra.extra1.isNullOrBlank())
                    throw PlatformPackageException(
                            packageResultWithId(PackageStatus.Error, true, 500, "No download id found"))

                // A non-numeric id makes toLong throw, which the generic catch turns into a final
                // 500 error.
                val downloadId = extra.extra1.toLong()
                val status = readDownloadStatus(anyContext, downloadId)

                // Paused and pending map to Pending and running to Running, all non-final; a
                // failure becomes a final Error that carries the DownloadManager reason code, e.g.
                // ERROR_INSUFFICIENT_SPACE, as its result code.
                when (status.statusCode)
                {
                    DownloadManager.STATUS_PENDING, DownloadManager.STATUS_PAUSED ->
                            packageResultWithId(PackageStatus.Pending, false, 0, status.reasonText)
                    DownloadManager.STATUS_RUNNING ->
                            packageResultWithId(PackageStatus.Running, false, 0, status.reasonText)
                    // Installs from the path computed by destinationPath rather than from the
                    // local URI that readDownloadStatus returns in reasonText.
                    DownloadManager.STATUS_SUCCESSFUL -> installApp(destinationPath(true))
                    DownloadManager.STATUS_FAILED -> packageResultWithId(PackageStatus.Error, true, status.reasonCode,
                            status.reasonText)
                    else -> packageResultWithId(PackageStatus.Running, false, 0, status.reasonText)
                }
            }
            else
            {
                // Fresh start: the directory is created and any APK already stored under this
                // package id is deleted before the download is enqueued.
                ensureDestinationPathExists()
                tryRemoveDestinationFile()

                val downloadManager = anyContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

                val request = DownloadManager.Request(Uri.parse(sourceUrl))
                // The download is hidden from notifications and the Downloads UI, and does not run
                // while roaming.
                request.setAllowedOverRoaming(false)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                request.setVisibleInDownloadsUi(false)
                // The file is named after the package id, so each package has its own destination.
                request.setDestinationUri(Uri.fromFile(File(destinationPath(true))))

                val downloadId = downloadManager.enqueue(request)
                // Saved so that later install() calls and remove() can find this download.
                extra.extra1 = downloadId.toString()

                // Registered on the application context so it outlives this call; the receiver
                // unregisters itself once the download succeeds or fails.
                anyContext.applicationContext.registerReceiver(DownloadCompletedReceiver(id, downloadId),
                        IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

                packageResultWithId(PackageStatus.Running, false, 0, "Installing from '$sourceUrl'")
            }
        }
        catch (e: PlatformPackageException)
        {
            e.packageResult
        }
        catch (e: Exception)
        {
            packageResultWithId(PackageStatus.Error, true, 500, e.message ?: "An unknown error occurred")
        }

        // Every final result, whether success, failure or a caught exception, removes the download
        // entry and deletes the APK file.
        if (result.final)
        {
            if (!extra.extra1.isNullOrBlank())
                (anyContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(extra.extra1.toLong())

            tryRemoveDestinationFile()
        }

        return result
    }

    /**
     * Cancels a download that is still in progress, deletes the APK file, then uninstalls the
     * package recorded by installApp if it is installed.
     */
    override fun remove(): PackageResult
    {
        // Only installApp sets this value, so a package that never reached installation has
        // nothing to uninstall and returns Success.
        val packageName = extra.uninstallInfo
        if (status == PackageStatus.Running || status == PackageStatus.Pending)
        {
            if (!extra.extra1.isNullOrBlank())
            {
                val downloadId = extra.extra1.toLong()
                val downloadManager = anyContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

                downloadManager.remove(downloadId)
            }
        }
        // Runs whatever the status is, and outside the try block.
        tryRemoveDestinationFile()

        return try
        {
            if (!packageName.isNullOrBlank() && Util.isPackageInstalled(anyContext, packageName))
            {
                val deviceAdmin = DeviceAdminCreator.newInstance(anyContext)

                // Chooses the same route as installApp, so the uninstall block set at install time
                // is lifted through the mechanism that applied it.
                if (deviceAdmin.isRevivalDeviceOwner())
                {
                    if (deviceAdmin.isUninstallBlocked(packageName))
                        deviceAdmin.setUninstallBlocked(packageName, false)

                    PackageInstallManager.uninstallApp(anyContext, packageName)
                }
                else
                {
                    // Knox: make sure uninstallation is enabled before uninstalling the app.
                    val applicationPolicy =
                            EnterpriseDeviceManager.getInstance(anyContext).applicationPolicy

                    if (!applicationPolicy.getApplicationUninstallationEnabled(packageName))
                        applicationPolicy.setApplicationUninstallationEnabled(packageName)

                    // A Knox uninstall that returns false is reported as a final error with code
                    // 410.
                    if (!applicationPolicy.uninstallApplication(packageName, false))
                        throw PlatformPackageException(packageResultWithId(PackageStatus.Error, true, 410,
                                "Failed to uninstall app '${packageName}'"))
                }
            }

            packageResultWithId(PackageStatus.Success)
        }
        catch (e: PlatformPackageException)
        {
            e.packageResult
        }
        catch (e: Exception)
        {
            packageResultWithId(PackageStatus.Error, true, 500, e.message ?: "An unknown error occurred")
        }
    }

    /**
     * Returns the external files directory plus "application_from_file", and with includeFile also
     * "<id>.apk"; for id "42" that is ".../application_from_file/42.apk". If external storage is
     * not mounted, it returns an empty string.
     */
    private fun destinationPath(includeFile: Boolean = false): String
    {
        var directory = ""

        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED)
        {
            directory = "${anyContext.getExternalFilesDir(null)?.absolutePath}/application_from_file"

            if (includeFile)
                directory += "/${id}.apk"
        }

        return directory
    }

    /**
     * Checks the downloaded file, reads its package info, records the package name, installs or
     * updates through the admin or Knox route, then applies the allowUninstall policy; every
     * outcome is returned as a final result.
     */
    private fun installApp(apkFilePath: String): PackageResult
    {
        try
        {
            val context = anyContext
            val deviceAdmin = DeviceAdminCreator.newInstance(context)

            // A missing file gives a final 404.
            if (!File(apkFilePath).exists())
                throw PlatformPackageException(
                        packageResultWithId(PackageStatus.Error, true, 404, "Downloaded file not found"))

            // A null result means the file could not be read as an APK, which is reported as a
            // final 500.
            val packageInfo = Util.getPackageInfoFromApkFile(context, apkFilePath)
                    ?: throw PlatformPackageException(packageResultWithId(PackageStatus.Error, true, 500,
                            "Downloaded file is not a valid APK file"))

            val packageName = packageInfo.packageName
            val packageIsInstalled = Util.isPackageInstalled(context, packageName)

            if (packageIsInstalled)
                writeToEngineLog("Updating APK with unique identifier '$packageName'")
            else
                writeToEngineLog("Installing APK with unique identifier '$packageName'")

            // Recorded before the install is attempted; remove() checks whether the package is
            // actually installed before acting on it.
            extra.uninstallInfo = packageName

            if (deviceAdmin.isRevivalDeviceOwner())
            {
                PackageInstallManager.installApp(context, apkFilePath, packageInfo.packageName, "", false, createShortcut)
                // With allowUninstall false, the app is blocked from being uninstalled.
                deviceAdmin.setUninstallBlocked(packageName, !allowUninstall)
            }
            else
            {
                val applicationPolicy =
                        EnterpriseDeviceManager.getInstance(anyContext).applicationPolicy

                // Knox has separate calls for a first install and an update, so the branch depends
                // on whether the package is already present.
                if (packageIsInstalled)
                {
                    if (!applicationPolicy.updateApplication(apkFilePath))
                        throw PlatformPackageException(packageResultWithId(PackageStatus.Error, true, 500,
                                "Failed to update app '${packageName}'"))
                }
                else
                {
                    if (!applicationPolicy.installApplication(apkFilePath, false))
                        throw PlatformPackageException(packageResultWithId(PackageStatus.Error, true, 500,
                                "Failed to install app '${packageName}'"))
                }

                if (allowUninstall)
                    applicationPolicy.setApplicationUninstallationEnabled(packageName)
                else
                    applicationPolicy.setApplicationUninstallationDisabled(packageName)
            }

            // Final Success, so install() then removes the download entry and deletes the APK.
            return packageResultWithId(PackageStatus.Success, true, 0, "Succesfully installed from '${sourceUrl}'")
        }
        catch (e: PlatformPackageException)
        {
            return e.packageResult
        }
        catch (e: Exception)
        {
            return packageResultWithId(PackageStatus.Error, true, 500, e.message ?: "An unknown error occurred")
        }
    }

    private fun tryRemoveDestinationFile()
    {
        // File.delete returns false rather than throwing when the file is missing, so this is
        // harmless when nothing was downloaded.
        File(destinationPath(true)).delete()
    }

    private fun ensureDestinationPathExists()
    {
        // The directory is created only when external storage is mounted and
        // WRITE_EXTERNAL_STORAGE is granted; otherwise nothing is created here.
        if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
                && ContextCompat.checkSelfPermission(
                        anyContext,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            // Called without the file name, destinationPath gives the directory.
            val file = File(destinationPath())

            if (!file.exists())
            {
                file.mkdirs()
            }
        }
    }

    /**
     * Watches for completion broadcasts for a single download id; broadcasts for other downloads
     * are ignored.
     */
    class DownloadCompletedReceiver(private val packageId: String, private val downloadId: Long) : BroadcastReceiver()
    {
        override fun onReceive(context: Context, intent: Intent)
        {
            if (intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                return

            if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) == downloadId)
            {
                val status = readDownloadStatus(context, downloadId)

                // Only a successful or failed download ends the wait; for any other status the
                // receiver stays registered.
                if (status.statusCode == DownloadManager.STATUS_SUCCESSFUL || status.statusCode == DownloadManager.STATUS_FAILED)
                {
                    context.unregisterReceiver(this)
                    PlatformPackageManager.instance.notifyPackage(packageId)
                }
            }
        }
    }

    /**
     * A status of -1 with the default texts is what readDownloadStatus returns when no entry
     * exists for the id.
     */
    data class DownloadStatus(
            val statusCode: Int,
            val statusText: String = "",
            val reasonCode: Int = -1,
            val reasonText: String = "")
}
