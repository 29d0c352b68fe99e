/*
 * Runs the embedded engine library for one tunnel: start makes an engine service from the finished
 * config and the TUN descriptor, stop closes it. A library that cannot load becomes
 * EngineUnavailableException; a config or start it refuses becomes EngineFailureException.
 */
package io.connect.app.vpn

import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox

/**
 * [TunnelEngine] over the embedded engine library, handed the TUN interface [tunFd] that the
 * VPN service established.
 */
class LibboxEngine(private val tunFd: Int) : TunnelEngine {

    private var service: BoxService? = null

    override fun start(configJson: String) {
        val created = try {
            Libbox.newService(configJson, tunFd)
        } catch (e: LinkageError) {
            // The native part of the library is missing or failed to load on this device.
            throw EngineUnavailableException(e.message ?: e.toString())
        } catch (e: Exception) {
            throw EngineFailureException(e.message ?: e.toString())
        }
        try {
            created.start()
        } catch (e: Exception) {
            runCatching { created.close() }
            throw EngineFailureException(e.message ?: e.toString())
        }
        service = created
    }

    override fun stop() {
        service?.close()
        service = null
    }
}
