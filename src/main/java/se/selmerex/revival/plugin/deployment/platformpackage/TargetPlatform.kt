/*
 * Lists the known target platforms, each carrying its name as a string.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

@Suppress("EnumEntryName")
enum class TargetPlatform(val type: String) {
    Unknown("Unknown"),
    Android("Android"),
    Ios("Ios"),
    WinDm("WinDm")
}
