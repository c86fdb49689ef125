/*
 * Top-level helpers that let package code log and get a Context whether or not the manager's host
 * is set: without a host, logging is dropped and the application context is used.
 */
@file:JvmName("PlatformPackageManagerKt")

package se.selmerex.revival.plugin.deployment.platformpackage

import android.content.Context
import se.selmerex.revival.RevivalApplication

fun writeToEngineLog(message: String, logLevel: Int = 5) {
    PlatformPackageManager.instance.apply {
        if (this.isPluginHostAvailable()) {
            pluginHost.writeToLog(logLevel, message)
        }
    }
}

val anyContext: Context
get() {
    val platformPackageManager = PlatformPackageManager.instance
    return if (platformPackageManager.isPluginHostAvailable()) {
        platformPackageManager.pluginHost.context
    } else RevivalApplication.getContext()
}
