/*
 * Describes the outcome of one package operation and serialises it as flat XML. formatData writes
 * each field as a child element, together with a global result counter and the current timestamp.
 * Every field except the package id and the status has a default.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

import java.util.Date

import se.selmerex.revival.RevivalException
import se.selmerex.util.Util

class PackageResult(
    private val packageId: String,
    val status: PackageStatus,
    val final: Boolean = true,
    val statusCode: Int = 0,
    val message: String = "",
    val operation: PackageOperation = PackageOperation.Unspecified) {

    companion object {
        /**
         * This counter is shared by every instance and increases on each Xml formatData call, so
         * formatting the same result twice produces ids 1 and then 2.
         */
        @JvmStatic
        private var resultId = 1
    }

    fun formatData(dataFormat: PackageDataFormat) : String {
        val builder = StringBuilder()
        when (dataFormat) {
            PackageDataFormat.Xml -> {
                // Values are written through toString, so enums appear as their constant names and
                // final appears as true or false, for example <status>Success</status>.
                builder
                        .appendXmlNode("packageresult", false)
                        .appendXmlElement("packageid", packageId)
                        .appendXmlElement("operation", operation)
                        .appendXmlElement("resultid", resultId++)
                        .appendXmlElement("timestamp", Util.ISO8601DateToString(Date()))
                        .appendXmlElement("status", status)
                        .appendXmlElement("statuscode", statusCode)
                        .appendXmlElement("message", message)
                        .appendXmlElement("final", final)
                        .appendXmlNode("packageresult", true)
            }
            else -> {
                throw RevivalException("Package data format '$dataFormat' not supported")
            }
        }
        return builder.toString()
    }

    private fun StringBuilder.appendXmlNode(name: String, close: Boolean): StringBuilder {
        append(if (close) "</" else "<")
        append(name)
        append(">")
        return this
    }

    private fun StringBuilder.appendXmlElement(name: String, value: Any): StringBuilder {
        append("<")
        append(name)
        append(">")
        append(value)
        append("</")
        append(name)
        append(">")
        return this
    }
}
