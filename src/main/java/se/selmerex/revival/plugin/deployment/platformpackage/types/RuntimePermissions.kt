/*
 * Describes a package that holds an application id and a list of permission name and grant-state
 * pairs, filled by parsing nested "permission" objects. accept requires both the id and at least
 * one permission. install sends the permissions to the policy enforcement plugin and waits for its
 * reply if the app is already installed; otherwise it adds the id to
 * PolicyManager.permissionRequiredPackages. remove does nothing and reports success.
 */
package se.selmerex.revival.plugin.deployment.platformpackage.types

import se.selmerex.revival.RevivalIdentifier
import se.selmerex.revival.plugin.deployment.platformpackage.IntermediatePackage
import se.selmerex.revival.plugin.deployment.platformpackage.NestedObject
import se.selmerex.revival.plugin.deployment.platformpackage.PackageMember
import se.selmerex.revival.plugin.deployment.platformpackage.PackageName
import se.selmerex.revival.plugin.deployment.platformpackage.PackageResult
import se.selmerex.revival.plugin.deployment.platformpackage.PackageStatus
import se.selmerex.revival.plugin.deployment.platformpackage.PackageType
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackage
import se.selmerex.revival.plugin.deployment.platformpackage.PlatformPackageManager
import se.selmerex.revival.plugin.deployment.platformpackage.anyContext
import se.selmerex.revival.plugin.policyenforcement.PolicyManager
import se.selmerex.util.Util

@PackageName(name = "Permissions", type = PackageType.RuntimePermissions)
class RuntimePermissions : PlatformPackage(PackageType.RuntimePermissions) {
    @PackageMember(name = "applicationid") var applicationId = ""
    var permissions = ArrayList<Permission>()

    override fun accept(): PackageResult {
        // Both must be set; an id with no permission elements is rejected.
        if (applicationId.isNotEmpty() && permissions.isNotEmpty()) {
            return packageResultWithId(PackageStatus.Accepted, false)
        } else {
            return packageResultWithId(PackageStatus.Rejected, false)
        }
    }

    override fun install(): PackageResult {
        try {
            // Whether or not the app is installed, install returns Success unless something
            // throws.
            if (Util.isPackageInstalled(anyContext, applicationId)) {
                applyPermissions()
            } else {
                PolicyManager.permissionRequiredPackages.add(applicationId)
            }
        } catch (e: Exception) {
            // Covers failed replies thrown by forwardToPolicyEnforcement as well as lookup errors,
            // reported as Error 500 with the exception message.
            return packageResultWithId(PackageStatus.Error, true, 500, e.message ?: "An unknown error occurred")
        }

        return packageResultWithId(PackageStatus.Success, true)
    }

    override fun remove(): PackageResult {
        return packageResultWithId(PackageStatus.Success, false)
    }

    private fun applyPermissions() {
        // Example: applicationId "a.b" with one permission named "p" and grant state "g" gives
        // "<permissionsgrantstate><packagename>a.b</packagename><permission><name>p</name><grantstate>g</grantstate></permission></permissionsgrantstate>".
        forwardToPolicyEnforcement("setpermissionsgrantstate", "<permissionsgrantstate><packagename>$applicationId</packagename>" +
            permissions.joinToString("") { "<permission><name>${it.name}</name><grantstate>${it.grantState}</grantstate></permission>" } + "</permissionsgrantstate>")
    }

    // Sends the payload to the policy enforcement plugin and waits up to 30 s for its reply;
    // a failed reply is thrown, using the exception it carries when there is one.
    private fun forwardToPolicyEnforcement(verb: String, payload: Any) {
        val pluginHost = PlatformPackageManager.instance.pluginHost
        val queue = pluginHost.outQueue
        val message = queue.createMessage()
        message.verb = verb
        message.destination = RevivalIdentifier.POLICY_ENFORCEMENT
        message.retryCount = 0
        message.wantReply = true
        message.internalMessage = true
        message.setPayload(payload, -1, 0)
        // The message is queued before the wait starts, and the reply is matched by its messageId.
        queue.putMessageToWaitForReply(message)
        val reply = pluginHost.waitForReplyMessage(message.messageId, 30000)

        // Any result code other than 1 counts as failure.
        if (reply.messageResult != 1) {
            val ex = if (reply.payloadFormat == 3) {
                reply.payload as Exception
            } else {
                Exception("Failed to apply permissions policy for an unknown reason")
            }
            throw ex
        }
    }

    override fun resolveNestedObject(name: String): NestedObject<*>? {
        // Only elements named "permission" get a nested object; null is returned for any other
        // name.
        return if (name == "permission") NestedPermission() else null
    }

    class Permission {
        @PackageMember(name = "name") var name = ""
        @PackageMember(name = "grantstate") var grantState = ""
    }

    /**
     * The element name comes from the class name in lower case, so "Permission" becomes
     * "permission" and matches resolveNestedObject. Each instance starts with a fresh Permission.
     */
    private inner class NestedPermission : NestedObject<Permission>(Permission::class.simpleName!!.lowercase(), Permission()) {
        override fun assign(name: String, value: String) {
            // Maps the value onto the Permission field whose PackageMember name matches.
            IntermediatePackage.mapValueToInstance(name, value, obj) {}
        }

        override fun commit() {
            // As an inner class, it adds the finished Permission to the enclosing package's list.
            permissions.add(obj)
        }
    }
}
