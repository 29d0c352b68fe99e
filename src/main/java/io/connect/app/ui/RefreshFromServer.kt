/*
 * Refreshes the subscription in two ordered steps: a status call whose failure ends the refresh,
 * then a config pull whose failure is swallowed.
 */
package io.connect.app.ui

import io.connect.app.config.LineSelector
import io.connect.app.core.api.ApiError
import io.connect.app.core.diag.DiagLog
import io.connect.app.core.heartbeat.Enforcement
import io.connect.app.core.heartbeat.NoticeReconcile

/**
 * Pulls the subscription state from the provider and reconciles the local notice, then pulls the
 * config to keep the cache fresh.
 *
 * Status: a 401 ([ApiError.Http]) persists the `REVOKED` notice; other API errors are only logged.
 * In both cases the config pull is skipped.
 *
 * Config: a failed config pull is ignored and the cache is left as it is.
 */
internal suspend fun ConnectViewModel.refreshFromServer(token: String) {
    try {
        val status = api.status(token)
        store.saveSubscriptionMeta(status.expiresAt, status.trafficRemaining)
        // A stored name that Enforcement cannot parse becomes null and is treated the same as
        // having no notice.
        val current = store.loadNotice()?.let { runCatching { Enforcement.valueOf(it) }.getOrNull() }
        val reconciled = NoticeReconcile.afterStatus(current, status, System.currentTimeMillis())
        // Writes only when the reconciled notice differs from the current one; a null result
        // clears the stored notice.
        if (reconciled != current) {
            if (reconciled == null) store.clearNotice() else store.saveNotice(reconciled.name)
        }
    } catch (e: ApiError.Http) {
        if (e.status == 401) {
            store.saveNotice("REVOKED")
        }
        return
    } catch (e: ApiError) {
        DiagLog.event("refresh", "status failed ${e::class.java.simpleName}: ${e.message}")
        return
    }

    // Failures are ignored; the cached config stays.
    runCatching {
        val fetched = api.fetchConfig(token)
        val cached = configStore.load()
        val sel = cached?.let { LineSelector.selected(it) }
        // Reapplies the previously selected line to the fresh config; with no cache or no
        // selection, the fetched config is kept as it is.
        val next = sel?.let { LineSelector.select(fetched.configJson, it) } ?: fetched.configJson
        if (next != cached) configStore.save(next)
        store.saveSubscriptionMeta(fetched.expiresAt, fetched.trafficRemaining)
    }
}
