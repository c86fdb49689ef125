/*
 * A class annotation naming a package and its type. PackageFactory finds classes by that type.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

@Target(AnnotationTarget.CLASS)
annotation class PackageName(val name: String, val type: PackageType)
