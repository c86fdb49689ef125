/*
 * Enables a configured list of preinstalled system apps through the device admin wrapper when the
 * app is device or profile owner. accept() rejects other devices with 422. install() enables each
 * app independently and logs per-app failures rather than failing the package. remove() leaves the
 * apps enabled and reports success.
 */
package se.selmerex.revival.plugin.deployment.platformpackage.types

import java.util.ArrayList

import se.selmerex.revival.core.dm.DeviceAdminCreator
import se.selmerex.revival.plugin.deployment.platformpackage.PackageMember
import se.selmerex.revival.plugin.deployment.platformpackage.PackageName
import se.selmerex.revival.plugin.deployment.platformpackage.PackageResult
import se.selmerex.revival.plugin.deployment.platformpackage.PackageStatus
import se.selmerex.revival.plugin.deployment.platformpackage.PackageType
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackage
import se.selmerex.revival.plugin.deployment.platformpackage.anyContext
import se.selmerex.revival.plugin.deployment.platformpackage.writeToEngineLog

@PackageName(name = "EnableSystemApps", type = PackageType.EnableSystemApps)
class EnableSystemApps : PlatformPackage(PackageType.EnableSystemApps)
{
    /*
     * The list containing app names to enable.
     */
    @PackageMember(name = "systemapps") var systemapps: ArrayList<String> = ArrayList()

    override fun accept(): PackageResult
    {
        val dm = se.selmerex.revival.core.dm.DeviceAdminCreator.newInstance(anyContext)
        if (!dm.isRevivalDeviceOwner() && !dm.isRevivalProfileOwner())
        {
            return packageResultWithId(PackageStatus.Rejected, true, 422, "User not device or profile owner.")
        }

        // Unlike ApplicationFromFile, the Accepted result here is final.
        return packageResultWithId(PackageStatus.Accepted, true)
    }

    override fun install(): PackageResult
    {
        try
        {
            val dm = se.selmerex.revival.core.dm.DeviceAdminCreator.newInstance(anyContext)
            // An exception for one app is logged at level 5 and the loop continues, so the package
            // reports Success even when some apps could not be enabled; only an error outside the
            // loop gives a 500 result.
            for (systemapp in systemapps)
            {
                try
                {
                    dm.enableSystemApp(systemapp)
                }
                catch (e: Exception)
                {
                    writeToEngineLog(e.message ?: "Error", 5)
                }
            }
        }
        catch (e: Exception)
        {
            return packageResultWithId(PackageStatus.Error, true, 500, e.message ?: "An unknown error occurred")
        }

        return packageResultWithId(PackageStatus.Success)
    }

    /**
     * Nothing is undone: the enabled system apps stay enabled.
     */
    override fun remove(): PackageResult
    {
        return packageResultWithId(PackageStatus.Success)
    }

    private fun clear()
    {
        systemapps.clear()
    }
}
