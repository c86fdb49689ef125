/*
 * A callback that stores each NestedObject it receives in a shared reference, replacing the
 * previous one, so the caller can read it afterwards.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

import java.util.concurrent.atomic.AtomicReference

internal class IntermediatePackageParsePlatformPackagesClosure(private val nestedObject: AtomicReference<NestedObject<*>?>) : (NestedObject<*>) -> Unit {
    override fun invoke(it: NestedObject<*>) {
        nestedObject.set(it)
    }
}
