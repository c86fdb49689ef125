/*
 * Lists the states a package result can report. PackageResult writes the state by name into its
 * XML status element.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

enum class PackageStatus(val type: String) {
    Unknown("Unknown"),
    Accepted("Accepted"),
    Rejected("Rejected"),
    Success("Success"),
    Error("Error"),
    AwaitingUser("AwaitingUser"),
    Pending("Pending"),
    Running("Running")
}
