/*
 * Runs a purchase end to end. startPurchase creates a checkout and saves its order token.
 * resumePurchase then polls fetchCode for that token until a code is ready, the order is gone, the
 * caller stops or maxPolls runs out. A ready code is activated, the session saved, the token
 * cleared and the config pulled. ApiError failures become Reason values rather than exceptions.
 * The sleep function and poll interval are constructor parameters, so polling can run without real
 * waiting.
 */
package io.connect.app.purchase

import io.connect.app.core.api.ApiError
import io.connect.app.core.api.CodeStatus
import io.connect.app.core.api.ControlPlane

/**
 * Long-poll end-to-end purchase flow, with no Android types. The order token is persisted
 * the instant checkout is created, and cleared once the code has been redeemed and the
 * session saved, or when the order is gone.
 */
class PurchaseCoordinator(
    private val api: ControlPlane,
    private val store: PurchaseStore,
    private val provider: String = "lava",
    private val sleep: (Long) -> Unit = { Thread.sleep(it) },
    private val pollIntervalMs: Long = 3_000,
    private val maxPolls: Int = 100, // ~5 min at 3s
) {
    // Built on the same api and store, so activation writes land in the store this class reads
    // tokens from.
    private val provisioning = Provisioning(api, store)

    /** Create a checkout and persist its order token immediately. */
    fun startPurchase(planId: String, deviceFingerprint: String, trialKey: String? = null): Stage {
        return try {
            val ticket = api.createCheckout(provider, planId, deviceFingerprint, trialKey)
            store.saveOrderToken(ticket.orderToken)
            Stage.AwaitingPayment(ticket.paymentUrl)
        } catch (e: ApiError) {
            when {
                e is ApiError.Network -> Stage.Failed(Reason.Network)
                e is ApiError.Http && e.status == 403 && e.code == "offer_unavailable" ->
                    Stage.Failed(Reason.OfferUnavailable)
                else -> Stage.Failed(Reason.CheckoutUnavailable)
            }
        }
    }

    /** Resume polling a persisted order token. */
    fun resumePurchase(
        deviceFingerprint: String,
        keepGoing: () -> Boolean = { true },
    ): Stage {
        // With no saved token there is nothing to resume, so it returns Idle without calling the
        // api.
        val token = store.loadOrderToken() ?: return Stage.Idle
        return redeem(token, deviceFingerprint, keepGoing)
    }

    private fun redeem(
        orderToken: String,
        deviceFingerprint: String,
        keepGoing: () -> Boolean,
    ): Stage {
        // Each iteration is one poll. With the defaults, 100 polls at 3000 ms each give about 300
        // s of sleeping before TimedOut.
        repeat(maxPolls) {
            // Checked before every poll. A caller that stops gets Idle, and the token stays saved
            // for a later resume.
            if (!keepGoing()) return Stage.Idle
            when (val status = try {
                api.fetchCode(orderToken)
            } catch (e: ApiError.Network) {
                // A network error still uses up one of the maxPolls iterations. return@repeat
                // skips to the next one.
                sleep(pollIntervalMs) // transient; keep polling
                return@repeat
            } catch (e: ApiError) {
                // Any other api error stops polling but leaves the token saved.
                return Stage.Failed(Reason.CheckoutUnavailable)
            }) {
                is CodeStatus.Ready -> return activateAndFetch(orderToken, status.code, deviceFingerprint)
                CodeStatus.Pending -> sleep(pollIntervalMs)
                // The server no longer knows the order, so the token is dropped to keep later
                // resumes from polling it again.
                CodeStatus.NotFound -> {
                    clearIfCurrent(orderToken)
                    return Stage.Failed(Reason.OrderGone)
                }
            }
        }
        return Stage.Failed(Reason.TimedOut)
    }

    private fun activateAndFetch(orderToken: String, code: String, deviceFingerprint: String): Stage {
        return try {
            val activated = api.activate(code, deviceFingerprint)
            provisioning.saveSession(code, activated)
            // If activate or saveSession throws, the token is still saved and a resume can retry.
            // If pullConfig throws afterwards, the call returns Failed, but the session is already
            // saved.
            clearIfCurrent(orderToken) // clear the token only once the session is saved
            provisioning.pullConfig(activated.sessionToken)
            Stage.Ready
        } catch (e: ApiError.Network) {
            Stage.Failed(Reason.Network)
        } catch (e: ApiError) {
            Stage.Failed(Reason.ActivationFailed)
        }
    }

    /** Clear the token only if it is still the one being redeemed. */
    private fun clearIfCurrent(orderToken: String) {
        // Compares with the saved token, so a newer checkout saved in the meantime is not erased.
        if (store.loadOrderToken() == orderToken) store.clearOrderToken()
    }

    // Returned by startPurchase and resumePurchase. Idle means there was no saved token or the
    // caller stopped polling.
    sealed interface Stage {
        data object Idle : Stage
        data class AwaitingPayment(val paymentUrl: String) : Stage
        data object WaitingForPayment : Stage
        data object Redeeming : Stage
        data object Ready : Stage
        data class Failed(val reason: Reason) : Stage
    }

    enum class Reason { Network, CheckoutUnavailable, TimedOut, OrderGone, ActivationFailed, OfferUnavailable }
}
