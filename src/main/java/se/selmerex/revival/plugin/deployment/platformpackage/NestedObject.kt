/*
 * An abstract assigner that pairs a property name with the object it holds.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

abstract class NestedObject<T : Any>(val propertyName: String, val obj: T) : MemberClassAssigner
