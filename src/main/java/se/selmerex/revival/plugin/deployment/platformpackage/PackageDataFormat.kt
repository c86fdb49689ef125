/*
 * Output formats. PackageResult.formatData accepts only Xml and throws for Json.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

enum class PackageDataFormat(val type: String) {
    Xml("Xml"),
    Json("Json")
}
