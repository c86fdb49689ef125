/*
 * Receives deployment messages from the plugin host and routes them by verb to install, uninstall
 * or notify handlers. Each handler parses the XML payload into a typed package and drives its
 * accept, install, remove or abort steps. It records the outcome in a PlatformPackageStore and
 * sends a PackageResult back through the host's out queue. A single lazily created instance holds
 * the pluginHost, which must be set before any result is posted. Every install call is wrapped by
 * beginWork and endWork, which run the service in the foreground and register "platformPackage"
 * work.
 */
package se.selmerex.revival.plugin.deployment.platformpackage

import android.text.TextUtils
import java.io.ByteArrayInputStream
import se.selmerex.revival.IRevivalClient
import se.selmerex.revival.IRevivalMessage
import se.selmerex.revival.OnRevivalClientReadyListener
import se.selmerex.revival.ResourceLocator
import se.selmerex.revival.RevivalApplication
import se.selmerex.revival.RevivalClient
import se.selmerex.revival.RevivalException
import se.selmerex.revival.RevivalIdentifier
import se.selmerex.revival.core.RevivalService
import se.selmerex.revival.plugin.IRevivalPluginHost
import se.selmerex.revival.work.WorkManager
import se.selmerex.util.Util

class PlatformPackageManager private constructor() {

    private object Factory { val instance = PlatformPackageManager() }
    companion object {  @JvmStatic val instance: PlatformPackageManager by lazy {
        Factory.instance
    } }

    /**
     * Must be assigned before processMessage or any other path that posts a result, because
     * reading an unassigned lateinit property throws UninitializedPropertyAccessException.
     */
    lateinit var pluginHost: IRevivalPluginHost

    fun isPluginHostAvailable(): Boolean {
        // Checks the singleton's field, so the answer is the same whichever reference it is called
        // through.
        return instance::pluginHost.isInitialized
    }

    @Throws(RevivalException::class)
    fun processMessage(message: IRevivalMessage) {
        // Rejecting here lets every handler cast the payload to String; a zero length or a null
        // payload throws before dispatch.
        if (message.payloadLength == 0 || message.payload == null) {
            throw RevivalException("Missing payload when processing package")
        }
        // Verbs match case-insensitively, so "InstallPackage" reaches installPackage; an unknown
        // verb throws to the caller.
        when(message.verb.lowercase()) {
            "installpackage" -> {
                installPackage(message)
            }
            "uninstallpackage" -> {
                uninstallPackage(message)
            }
            "notifypackage" -> {
                notifyPackage(message)
            }
            else -> throw RevivalException("Unexpected verb '${message.verb}' when processing package")
        }
    }

    /**
     * Reruns install for each package the store loads as active. Each package has its own try, so
     * one failure is logged and the loop goes on. The outer catch covers failures to create or
     * load the store.
     */
    fun announceSession() {
        try {
            val store = PlatformPackageStore(anyContext)
            val packages = store.loadActive()
            if (packages.isNotEmpty()) {
                writeToEngineLog("Found ${packages.size} pending packages. Resuming now")
                for (pp in packages) {
                    try {
                        // endWork sits in finally so begin and end stay paired even when install
                        // throws.
                        val result: PackageResult = try {
                            beginWork(pp.name)
                            pp.install()
                        } finally {
                            endWork()
                        }
                        // The store is updated before posting, so the stored result survives even
                        // if posting throws.
                        store.update(pp, result)
                        postPackageResultToServer(result)
                        writeToEngineLog("Installation of package '${pp.name}' result: ${result.status} - '${result.message}' (${result.statusCode})")
                    } catch (e: Exception) {
                        writeToEngineLog("Error while resuming package '${pp.name}': ${e.message}")
                    }
                }
            }
        } catch (e: Exception) {
            writeToEngineLog("Error while resuming pending packages: ${e.message}")
        }
    }

    // Starts the service through a temporary client when no plugin host is available,
    // then queues a notify message for the package
    internal fun notifyPackage(packageId: String) {
        if (!isPluginHostAvailable()) {
            RevivalClient.initialize(
                anyContext,
                null,
                object : OnRevivalClientReadyListener {
                    override fun onRevivalClientReady(client: IRevivalClient) {
                        try {
                            val service = client.service
                            val status = service?.status
                            // The service is started only when bit 0x2 of the reported status is
                            // clear; a null service or status throws here and is only printed.
                            if ((status!!.status and 0x2) == 0) {
                                service!!.start()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            // Uninitializing in finally releases the temporary client whether or
                            // not the start succeeded.
                            client.uninitialize()
                        }
                    }

                    override fun onRevivalConnectionLost() {
                        // Do nothing
                    }
                }
            )
        }
        // This is checked again rather than written as an else, so a message is queued only if a
        // host is set at this point.
        if (isPluginHostAvailable()) {
            val outQueue = pluginHost.outQueue
            with(outQueue.createMessage()) {
                verb = "notifypackage"
                destination = RevivalIdentifier.PLUGIN_DEPLOYMENT
                retryCount = 0
                wantReply = false
                internalMessage = true
                // The payload is the bare package id, which notifyPackage(message) reads back as a
                // String.
                setPayload(packageId, -1, 2)
                outQueue.putMessage(this)
            }
        }
    }

    /**
     * Store errors are logged and return an empty list, so callers cannot tell a failure from
     * having no packages.
     */
    fun <T : PlatformPackage?> getInstalledPackagesByType(packageType: PackageType): List<T> {
        return try {
            PlatformPackageStore(anyContext).loadInstalledByType(packageType)
        } catch (e: Exception) {
            writeToEngineLog("Failed to get installed packages by type: ${e.message}")
            mutableListOf()
        }
    }

    fun getPackage(packageId: String): PlatformPackage? {
        return try {
            // Any exception from the store is logged and turned into null.
            PlatformPackageStore(anyContext).load(packageId)
        } catch (e: Exception) {
            writeToEngineLog("Failed to get package with id '$packageId'")
            null
        }
    }

    fun <T : PlatformPackage?> getOtherPackagesOfSameType(thisPackage: PlatformPackage): List<T> {
        return getInstalledPackagesByType<PlatformPackage>(thisPackage.packageType).filter {
            // TextUtils.equals treats two null ids as equal, so a package with a null id also
            // excludes every other package with a null id.
            !TextUtils.equals(it.id, thisPackage.id)
        } as List<T>
    }

    fun getInstalledPackageIdList(): List<String> {
        return try {
            PlatformPackageStore(anyContext).loadInstalled()
        } catch (e: Exception) {
            writeToEngineLog("Failed to  get installed package id list: ${e.message}")
            mutableListOf()
        }
    }

    @Throws(RevivalException::class)
    private fun installPackage(message: IRevivalMessage) {
        // Kotlin's toByteArray encodes as UTF-8 before the XML is parsed.
        val intermediatePackage = IntermediatePackage(ByteArrayInputStream((message.payload as String).toByteArray()), PackageDataFormat.Xml)
        // A missing type or id throws out of processMessage without any result being posted.
        if (intermediatePackage.packageType == PackageType.Unknown) {
            throw RevivalException("No known package type was found in package")
        }
        if (intermediatePackage.id.isNullOrBlank()) {
            throw RevivalException("No package id found in package. Discarding")
        }
        val pp = intermediatePackage.emitTypedPackage()
        // The flow is: accept, reply to the source, store the package, install it if still
        // Accepted, record the result, then post the final result. A result that is not Accepted
        // is only replied to the source.
        var result: PackageResult = pp.accept()
        val reason = if (result.status == PackageStatus.Accepted) "" else ": ${result.message} (${result.statusCode})"
        writeToEngineLog("Package '${pp.name}' of type '${pp.packageType}' was ${result.status}$reason")
        if (result.status == PackageStatus.Accepted) {
            // The acceptance reply goes out before storage, so the requester is answered even if a
            // 409 follows; the final outcome is posted with no source message, as "packageresult".
            postPackageResultToServer(result, message)
            val store = PlatformPackageStore(anyContext)
            if (!store.contains(pp.id!!)) {
                store.add(pp, PackageDataFormat.Xml, (message.payload as String).toByteArray())
            } else if (pp.overwrite) {
                store.update(pp, PackageDataFormat.Xml, (message.payload as String).toByteArray())
            } else {
                // For example, if the same id is already stored and overwrite is false, the result
                // becomes Rejected with 409 and install is skipped.
                result = PackageResult(pp.id!!, PackageStatus.Rejected, true, 409, "Package is already installed and may not be overwritten", PackageOperation.Install)
            }
            if (result.status == PackageStatus.Accepted) {
                // The install result replaces the acceptance result.
                result = try {
                    beginWork(pp.name)
                    pp.install()
                } finally {
                    endWork()
                }
            }
            writeToEngineLog("Installation of package '${pp.name}' result: ${result.status} - '${result.message}' (${result.statusCode})")
            if (result.status != PackageStatus.Rejected) store.update(pp, result) // 409: the installed package stays
            postPackageResultToServer(result)
        } else {
            postPackageResultToServer(result, message)
        }
    }

    @Throws(RevivalException::class)
    private fun uninstallPackage(message: IRevivalMessage) {
        // Uninstall needs only the id from the payload; the package type is not checked.
        val intermediatePackage = IntermediatePackage(ByteArrayInputStream((message.payload as String).toByteArray()), PackageDataFormat.Xml)
        if (intermediatePackage.id.isNullOrBlank()) {
            throw RevivalException("No package id found in package. Discarding")
        }
        val store = PlatformPackageStore(anyContext)
        val result: PackageResult
        result = if (store.contains(intermediatePackage.id)) {
            val pp = store.load(intermediatePackage.id)
            pp.operation = PackageOperation.Uninstall
            writeToEngineLog("Package '${pp.name}' of type '${pp.packageType}' will be uninstalled")
            // A package whose recorded status is Success is removed; any other state is aborted
            // instead.
            val res = if (pp.status == PackageStatus.Success) {
                pp.remove()
            } else {
                pp.abort()
            }
            // On any status other than Success, the record stays in the store.
            if (res.status == PackageStatus.Success) {
                store.remove(pp.id!!)
            }
            writeToEngineLog("Uninstallation of package '${pp.name}' result: ${res.status} - '${res.message}' (${res.statusCode})")
            res
        } else {
            val reason = "No package with id '${intermediatePackage.id}' installed on device"
            writeToEngineLog(reason)
            // An unknown id is answered on the source message as Rejected with 404.
            PackageResult(intermediatePackage.id!!, PackageStatus.Rejected, true, 404, reason, PackageOperation.Uninstall)
        }
        postPackageResultToServer(result, message)
    }

    private fun notifyPackage(message: IRevivalMessage) {
        try {
            // A blank id, a load failure or an install error is only logged here; none of them is
            // reported to the server.
            var packageId = message.payload as String
            packageId = if (packageId.isNotBlank()) packageId else throw Exception("Package id is empty")
            val store = PlatformPackageStore(anyContext)
            val pp = store.load(packageId)

            writeToEngineLog("Notifying package '${pp.name}' with id id '${pp.id}")
            val r = try {
                beginWork(pp.name)
                pp.install()
            } finally {
                endWork()
            }
            store.update(pp, r)
            postPackageResultToServer(r)
            writeToEngineLog("Installation of package '${pp.name}' result: ${r.status} - '${r.message}' (${r.statusCode})")
        } catch (e: Exception) {
            writeToEngineLog("Error while notifying package: ${e.message}")
        }
    }

    @Synchronized
    fun deletePackages() {
        try {
            PlatformPackageStore(anyContext).deletePackages()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Unlike uninstallPackage, this posts no results, and exceptions from the store propagate to
     * the caller.
     */
    @Synchronized
    fun uninstallAllPackages() {
        val store = PlatformPackageStore(anyContext)
        val packages = store.loadInstalledPackages<PlatformPackage>()
        if (packages.isNotEmpty()) {
            for (pp in packages) {
                pp.operation = PackageOperation.Uninstall
                writeToEngineLog("Package '${pp.name}' of type '${pp.packageType}' will be uninstalled")
                val res = if (pp.status == PackageStatus.Success) {
                    pp.remove()
                } else {
                    pp.abort()
                }
                if (res.status == PackageStatus.Success) {
                    store.remove(pp.id!!)
                    writeToEngineLog("Uninstallation of package '${pp.name}' result: ${res.status} - '${res.message}' (${res.statusCode})")
                } else {
                    writeToEngineLog("No package with id '${pp.id}' installed on device")
                }
            }
        } else {
            writeToEngineLog("No packages installed on device")
        }
    }

    @Throws(RevivalException::class)
    private fun postPackageResultToServer(packageResult: PackageResult, sourceMessage: IRevivalMessage? = null) {
        val message = pluginHost.outQueue.createMessage()
        message.wantReply = false
        var prepend = ""
        if (sourceMessage != null && sourceMessage.wantReply) {
            message.verb = sourceMessage.verb
            message.destination = sourceMessage.source
            message.replyFromMessageId = sourceMessage.messageId
            message.tag = sourceMessage.tag
            // The prefixed flag is true unless the status is Rejected or Error; for example, a 409
            // rejection prepends false.
            prepend = Util.buildXmlFromResult(packageResult.status != PackageStatus.Rejected && packageResult.status != PackageStatus.Error)
        } else {
            message.verb = "packageresult"
            message.destination = RevivalIdentifier.SERVER_DEFAULT
        }
        message.setPayload("$prepend${packageResult.formatData(PackageDataFormat.Xml)}", -1, 0)
        pluginHost.outQueue.putMessage(message)
    }

    /**
     * The foreground notice text is built from the application name and the package title.
     */
    private fun beginWork(title: String) {
        RevivalService.startForeground(
            anyContext,
            ResourceLocator.getString("foreground_deploying").format(RevivalApplication.getName(), title)
        )
        WorkManager.getInstance().beginWork("platformPackage")
    }

    private fun endWork() {
        WorkManager.getInstance().endWork("platformPackage")
        RevivalService.stopForeground(anyContext, 3000L)
    }
}
