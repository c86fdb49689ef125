/*
 * Lists three error-handling choices, each carrying its own name as a string.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

enum class ErrorAction(val type: String) {
    Default("Default"),
    Ignore("Ignore"),
    Abort("Abort")
}
