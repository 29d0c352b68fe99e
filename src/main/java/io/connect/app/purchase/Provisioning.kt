/*
 * Turns an activation result into stored credentials and a fresh config. install saves the session
 * before pulling the config, so the credentials survive if the config fetch throws. activate puts
 * the control-plane activation call in front of install. Api errors are not caught here and reach
 * the caller.
 */
package io.connect.app.purchase

import io.connect.app.core.api.ActivateResponse
import io.connect.app.core.api.ControlPlane

/**
 * Persists the activation code + session token and keeps the subscription config in sync.
 */
class Provisioning(
    private val api: ControlPlane,
    private val store: PurchaseStore,
) {
    /** Persist the credentials from an activation response. */
    fun saveSession(code: String, activated: ActivateResponse) {
        store.saveCredentials(code, activated.sessionToken)
        store.savePlan(activated.subscription.plan)
    }

    /** Fetch the latest config from the control plane and persist it. */
    fun pullConfig(sessionToken: String) {
        // If fetchConfig throws, nothing below runs, so the earlier config and metadata stay in
        // place.
        val fetched = api.fetchConfig(sessionToken)
        store.saveConfig(fetched.configJson)
        store.saveSubscriptionMeta(fetched.expiresAt, fetched.trafficRemaining)
    }

    /** Persist session + config after a successful provisioning. */
    fun install(code: String, activated: ActivateResponse) {
        saveSession(code, activated)
        pullConfig(activated.sessionToken)
    }

    /** Activate an existing code and persist + pull config. */
    fun activate(code: String, deviceFingerprint: String) {
        val activated = api.activate(code, deviceFingerprint)
        install(code, activated)
    }
}
