/*
 * Operations a package result can report. PackageResult defaults to Unspecified.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

enum class PackageOperation(val type: String) {
    Unspecified("Unspecified"),
    Install("Install"),
    Uninstall("Uninstall")
}
