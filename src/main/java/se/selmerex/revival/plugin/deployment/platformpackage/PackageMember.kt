/*
 * A property annotation giving a member name and an optional class that defaults to Any.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

import kotlin.reflect.KClass

@Target(AnnotationTarget.PROPERTY)
annotation class PackageMember(val memberClass: KClass<*> = Any::class, val name: String)
