/*
 * Holds messages in first-in, first-out order behind the instance's lock, so producers can
 * enqueue, optionally skipping any message whose verb is already waiting, while a consumer polls
 * them back out.
 */
package se.selmerex.revival

import java.util.ArrayDeque

class DeferredMessageQueue {
    private val deferredMessageQueue = ArrayDeque<IRevivalMessage>()

    @Synchronized
    fun hasDeferredMessages(): Boolean {
        return deferredMessageQueue.count() > 0
    }

    @Synchronized
    fun offer(msg: IRevivalMessage) {
        deferredMessageQueue.offer(msg)
    }

    @Synchronized
    fun offerIfUniqueVerb(msg: IRevivalMessage): Boolean {
        // Duplicates are judged by verb alone, by a linear scan of the waiting messages.
        val found = deferredMessageQueue.any { it.verb == msg.verb }
        if (!found) {
            offer(msg)
            return true
        }
        return false
    }


    @Synchronized
    fun poll(): IRevivalMessage? {
        return deferredMessageQueue.poll()
    }
}
