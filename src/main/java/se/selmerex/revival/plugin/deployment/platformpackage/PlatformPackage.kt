/*
 * Base for deployable packages: subclasses implement accept, install and remove, each returning a
 * PackageResult, and may override nested-object lookup, content description and abort. Metadata
 * fields are plain mutable properties set by the caller, and results built through
 * packageResultWithId copy id and operation at that moment.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

import java.util.Date

abstract class PlatformPackage(val packageType: PackageType)
{

    abstract fun accept() : PackageResult

    abstract fun install() : PackageResult

    abstract fun remove() : PackageResult

    open fun resolveNestedObject(name: String): NestedObject<*>?
    {
        return null
    }

    open fun contentDescription(): String
    {
        return ""
    }

    var suppressUI = false

    var id = ""
    var name = ""
    var description = ""
    var domain = ""

    var onError = ErrorAction.Default
    var status = PackageStatus.Unknown

    data class Extra(
            var uninstallInfo: String = "",
            var extra1: String = "",
            var extra2: String = "",
            var extra3: String = ""
    )

    val extra: Extra = Extra()

    var overwrite: Boolean = true

    var modified = Date(0)
    var operation: PackageOperation = PackageOperation.Install

    var created = Date(0)
        set(value)
        {
            field = value
        }

    var platform = TargetPlatform.Android

    /**
     * Stamps the result with the current id and operation, and stores shouldAbort as the result's
     * final flag.
     */
    protected fun packageResultWithId(
            status: PackageStatus, shouldAbort: Boolean = true, code: Int = 0, message: String = ""): PackageResult
    {
        return PackageResult(
                packageId = id,
                status = status,
                final = shouldAbort,
                message = message,
                statusCode = code,
                operation = operation)
    }


    /**
     * By default, abort reports success with final set to true.
     */
    open fun abort(): PackageResult
    {
        return packageResultWithId(PackageStatus.Success)
    }
}
