package io.connect.app.core.api

/**
 * The abstract client-side control plane. The interface never mentions HTTP.
 */
interface ControlPlane {
    /**
     * The plans advertised for this device.
     *
     * @param deviceFingerprint per-install device id.
     * @param trialKey an opaque per-install id used for trial eligibility.
     */
    fun listPlans(deviceFingerprint: String, trialKey: String?): List<PlanOffer>

    /**
     * Open a checkout for [planId] under the named [provider]. The returned
     * [CheckoutTicket.orderToken] is later redeemed for the activation code via
     * [fetchCode].
     */
    fun createCheckout(
        provider: String,
        planId: String,
        deviceFingerprint: String,
        trialKey: String?,
    ): CheckoutTicket

    /**
     * Redeem an [orderToken] for its activation code.
     */
    @Throws(ApiError.Network::class)
    fun fetchCode(orderToken: String): CodeStatus

    /**
     * Activate [code] and return the session token + subscription status.
     */
    fun activate(code: String, deviceFingerprint: String): ActivateResponse

    /**
     * Fetch the current config for [sessionToken].
     */
    fun fetchConfig(sessionToken: String): FetchedConfig
}
