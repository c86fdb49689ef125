/*
 * Advances a shared XmlPullParser by one event per call, stores the new event type in the shared
 * reference, and returns that type.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

import java.util.concurrent.atomic.AtomicReference
import org.xmlpull.v1.XmlPullParser

internal class IntermediatePackageClosure(private val eventType: AtomicReference<Int?>, private val xmlParser: XmlPullParser) : () -> Int {
    override fun invoke(): Int {
        eventType.set(xmlParser.next())
        return eventType.get()!!
    }
}
