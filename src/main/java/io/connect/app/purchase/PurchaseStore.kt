/*
 * Declares the storage the purchase flow relies on. Order-token, credential and config methods
 * must be implemented. The metadata, plan and trial methods have empty default bodies, so an
 * implementation that does not override them drops those values without any error.
 */
package io.connect.app.purchase

/**
 * What the purchase flow needs from persistent storage; [AndroidPurchaseStore] is the
 * SharedPreferences-backed implementation.
 */
interface PurchaseStore {
    fun saveOrderToken(token: String)
    /**
     * Returns null when no token is saved or after clearOrderToken, which resumePurchase treats as
     * nothing to resume.
     */
    fun loadOrderToken(): String?
    fun clearOrderToken()

    fun saveCredentials(code: String, sessionToken: String)
    fun loadSessionToken(): String?
    fun loadCode(): String?

    /** Persist the freshly-fetched subscription config JSON. */
    fun saveConfig(configJson: String)

    /** Persist subscription metadata from a config fetch (access expiry + traffic left). */
    fun saveSubscriptionMeta(expiresAt: String?, trafficRemaining: Long) {}

    /** Persist which subscription [plan] this session grants after an activation. */
    fun savePlan(plan: String) {}

    /** Remember that the one-time trial has been consumed on this device. */
    fun markTrialUsed() {}
}
