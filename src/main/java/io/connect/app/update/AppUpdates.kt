/*
 * Lazily builds one process-wide UpdateChecker from the control-plane API, a preferences store and
 * the elapsed-realtime clock, and shares the download host allowlist with it.
 */
package io.connect.app.update

import android.content.Context
import android.os.SystemClock
import io.connect.app.BuildConfig
import io.connect.app.core.api.ControlPlaneApi
import io.connect.app.core.api.UrlConnectionTransport

object AppUpdates {
    /**
     * Response size cap handed to the transport, 64 KiB.
     */
    private const val MAX_RESPONSE_BYTES = 65_536
    private const val TOTAL_TIMEOUT_MS = 30_000L

    /** Хосты, с которых разрешено открывать страницу загрузки. */
    val allowedHosts: Set<String> by lazy {
        UpdatePolicy.parseAllowedHosts(BuildConfig.DOWNLOAD_HOSTS)
    }

    @Volatile
    private var instance: UpdateChecker? = null

    fun checker(context: Context): UpdateChecker {
        // Double-checked locking on the @Volatile field, so concurrent first calls create only one
        // checker.
        return instance ?: synchronized(this) {
            instance ?: UpdateChecker(
                api = ControlPlaneApi(
                    baseUrl = BuildConfig.CONTROL_PLANE_BASE_URL,
                    transport = UrlConnectionTransport(
                        maxBodyBytes = MAX_RESPONSE_BYTES,
                        totalTimeoutMs = TOTAL_TIMEOUT_MS,
                    ),
                ),
                store = PrefsUpdateStore(context.applicationContext),
                installedVersionCode = BuildConfig.VERSION_CODE.toLong(),
                allowedHosts = allowedHosts,
                now = { SystemClock.elapsedRealtime() },
            ).also { instance = it }
        }
    }
}
