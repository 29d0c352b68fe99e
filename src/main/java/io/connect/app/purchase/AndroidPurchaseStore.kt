/*
 * Keeps purchase state in one private SharedPreferences file: the order token, activation code,
 * session token, plan, expiry, remaining traffic, a notice code, the trial flag and an install id.
 * Subscription config JSON goes to ConfigStore instead. Every write uses apply(), which updates
 * the in-memory values at once and writes to disk in the background. A subscription counts as
 * present only when a session token and a stored config both exist.
 */
package io.connect.app.purchase

import android.content.Context
import android.content.SharedPreferences
import io.connect.app.config.ConfigStore
import java.util.UUID

/**
 * [PurchaseStore] backed by SharedPreferences. Persists the activation code + session
 * token and the subscription config (via the existing [ConfigStore]).
 */
class AndroidPurchaseStore(context: Context) : PurchaseStore {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val configStore: ConfigStore = ConfigStore(context)

    /**
     * A stable per-install identifier, generated once and reused.
     */
    fun getInstallId(): String {
        // Returns the saved id if there is one. Otherwise a random UUID is saved and returned, so
        // later calls give the same value until app data is cleared.
        prefs.getString(KEY_INSTALL_ID, null)?.let { return it }
        return UUID.randomUUID().toString().also {
            prefs.edit().putString(KEY_INSTALL_ID, it).apply()
        }
    }

    override fun saveOrderToken(token: String) = prefs.edit().putString(KEY_ORDER_TOKEN, token).apply()
    override fun loadOrderToken(): String? = prefs.getString(KEY_ORDER_TOKEN, null)
    override fun clearOrderToken() = prefs.edit().remove(KEY_ORDER_TOKEN).apply()

    override fun saveCredentials(code: String, sessionToken: String) {
        // Code and session token share one editor, so they are applied together and never
        // half-written.
        prefs.edit()
            .putString(KEY_CODE, code)
            .putString(KEY_SESSION, sessionToken)
            .apply()
    }

    override fun loadSessionToken(): String? = prefs.getString(KEY_SESSION, null)
    override fun loadCode(): String? = prefs.getString(KEY_CODE, null)
    override fun saveConfig(configJson: String) = configStore.save(configJson)

    /**
     * Needs both parts, so a saved session whose config fetch failed still reports false.
     */
    fun hasSubscription(): Boolean = loadSessionToken() != null && configStore.hasConfig()

    override fun saveSubscriptionMeta(expiresAt: String?, trafficRemaining: Long) {
        // A null expiresAt passed to putString removes the stored expiry rather than keeping the
        // old one.
        prefs.edit()
            .putString(KEY_EXPIRES_AT, expiresAt)
            .putLong(KEY_TRAFFIC_REMAINING, trafficRemaining)
            .apply()
    }

    fun loadExpiresAt(): String? = prefs.getString(KEY_EXPIRES_AT, null)
    /**
     * Returns -1 when no metadata has been saved, which keeps "unknown" apart from zero traffic
     * left.
     */
    fun loadTrafficRemaining(): Long = prefs.getLong(KEY_TRAFFIC_REMAINING, -1L)

    /** Persist an enforcement notice code so it can still be shown later. */
    fun saveNotice(code: String) = prefs.edit().putString(KEY_NOTICE, code).apply()
    fun loadNotice(): String? = prefs.getString(KEY_NOTICE, null)
    fun clearNotice() = prefs.edit().remove(KEY_NOTICE).apply()

    override fun savePlan(plan: String) = prefs.edit().putString(KEY_PLAN, plan).apply()
    fun loadPlan(): String? = prefs.getString(KEY_PLAN, null)

    override fun markTrialUsed() = prefs.edit().putBoolean(KEY_TRIAL_USED, true).apply()
    /**
     * Stays false until markTrialUsed has run on this install.
     */
    fun isTrialUsed(): Boolean = prefs.getBoolean(KEY_TRIAL_USED, false)

    private companion object {
        // These names are the on-disk keys, so renaming one leaves existing saved values
        // unreadable.
        const val PREFS = "connect_purchase"
        const val KEY_ORDER_TOKEN = "order_token"
        const val KEY_CODE = "activation_code"
        const val KEY_SESSION = "session_token"
        const val KEY_EXPIRES_AT = "expires_at"
        const val KEY_TRAFFIC_REMAINING = "traffic_remaining"
        const val KEY_NOTICE = "enforcement_notice"
        const val KEY_PLAN = "plan"
        const val KEY_TRIAL_USED = "trial_used"
        const val KEY_INSTALL_ID = "install_id"
    }
}
