package se.selmerex.revival.plugin.deployment.platformpackage.types

import java.util.function.Function
import java.util.stream.Stream

/**
 * Maps a collection to a stream of its elements.
 */
internal object AccountManagementInstallOtherblockwildcardsClosure2: Function<Collection<*>, Stream<*>> {
    /**
     * Returns a sequential stream over p0; an empty collection gives an empty stream.
     */
    override fun apply(p0: Collection<*>): Stream<*> {
        return p0.stream()
    }
}
