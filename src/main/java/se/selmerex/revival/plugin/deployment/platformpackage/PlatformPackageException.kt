/*
 * Exception that carries a PackageResult and uses its message as the exception message.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

class PlatformPackageException(val packageResult: PackageResult): Exception(packageResult.message)
