/*
 * Checks the purchase and trial coordinators against two in-memory fakes defined below. The Api
 * fake logs every call as a short string, then returns or throws the canned answer for that call.
 * Each test can therefore assert both the coordinator's result and the exact sequence of server
 * calls. The Store fake keeps each saved value in a public field, which tests seed before a call
 * and read afterwards. Polling runs through an injected sleep that only records its delay, so a
 * test finishes at once and can count the waits.
 */
package io.connect.app.purchase

import io.connect.app.core.api.ActivateResponse
import io.connect.app.core.api.ApiError
import io.connect.app.core.api.CheckoutTicket
import io.connect.app.core.api.CodeStatus
import io.connect.app.core.api.ControlPlane
import io.connect.app.core.api.FetchedConfig
import io.connect.app.core.api.PlanOffer
import io.connect.app.core.api.TrialApi
import io.connect.app.core.api.TrialGrant
import io.connect.app.purchase.PurchaseCoordinator.Reason
import io.connect.app.purchase.PurchaseCoordinator.Stage
import io.connect.app.purchase.TrialCoordinator.Failure
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * PurchaseCoordinator's checkout and polling, and TrialCoordinator's rules, over a control plane written here that
 * refuses every activation and trial grant, as the licence server does.
 */
class PurchaseAndTrialTest {
    /** Answers fetchCode with [polls] in turn and each other call from the fields below. */
    private class Api(vararg polls: Any) : ControlPlane, TrialApi {
        /**
         * Each poll consumes the next queued answer. Once the queue is empty, removeFirst throws,
         * so a coordinator that polls more times than a test queued fails that test.
         */
        val polls = ArrayDeque(polls.toList())
        /**
         * Entries hold the call name and only the arguments the fake writes into them. Tests
         * compare whole lists, so both order and count matter.
         */
        val calls = mutableListOf<String>()
        /**
         * Typed Any so a test can replace the ticket with an ApiError, which answer then throws.
         */
        var checkout: Any = CheckoutTicket("https://pay.test/o1", "o1")
        /**
         * A val, so every activate call in this class throws this refusal and no session is ever
         * saved.
         */
        val activation = ApiError.Http(403, "activation_refused")
        var trial = ApiError.Http(503, "trial_unavailable")

        /**
         * The call is logged before the answer is checked, so a refused call still shows in calls.
         * An ApiError is thrown; anything else is returned as the caller's type.
         */
        private fun <T> answer(call: String, a: Any): T {
            calls += call
            @Suppress("UNCHECKED_CAST")
            return if (a is ApiError) throw a else a as T
        }

        /**
         * Calls a test must not reach fail with IllegalStateException from error. The same holds
         * for fetchConfig and trialAvailable below.
         */
        override fun listPlans(deviceFingerprint: String, trialKey: String?): List<PlanOffer> = error("not used")
        override fun createCheckout(provider: String, planId: String, deviceFingerprint: String, trialKey: String?): CheckoutTicket =
            answer("checkout $provider $planId", checkout)
        /**
         * An ApiError queued here is thrown for that one poll only; the next poll takes the
         * following entry.
         */
        override fun fetchCode(orderToken: String): CodeStatus = answer("poll $orderToken", polls.removeFirst())
        override fun activate(code: String, deviceFingerprint: String): ActivateResponse = answer("activate $code", activation)
        override fun fetchConfig(sessionToken: String): FetchedConfig = error("no session")
        override fun trialAvailable(): Boolean = error("not used")
        /**
         * Logs the promo as the coordinator passed it, so tests see its trimming and upper-casing,
         * or null when no promo is given.
         */
        override fun startTrial(deviceFingerprint: String, trialKey: String, promoCode: String?): TrialGrant =
            answer("trial $promoCode", trial)
    }

    private class Store : PurchaseStore {
        var order: String? = null
        var code: String? = null
        var token: String? = null
        var config: String? = null
        var trialUsed = false
        override fun saveOrderToken(token: String) { order = token }
        override fun loadOrderToken() = order
        override fun clearOrderToken() { order = null }
        override fun saveCredentials(code: String, sessionToken: String) { this.code = code; token = sessionToken }
        override fun loadSessionToken() = token
        override fun loadCode() = code
        override fun saveConfig(configJson: String) { config = configJson }
        override fun markTrialUsed() { trialUsed = true }
    }

    private val sleeps = mutableListOf<Long>()

    /**
     * Seven milliseconds and four polls give small numbers a test can count: sleeps collects one 7
     * per wait, and a fifth poll would empty an Api queue of four.
     */
    private fun coordinator(api: Api, store: Store) = PurchaseCoordinator(api, store, sleep = { sleeps += it }, pollIntervalMs = 7, maxPolls = 4)

    @Test
    fun checkoutKeepsTheOrderAndItsFailuresAreNamed() {
        val api = Api()
        val store = Store()
        // The stage carries the ticket's URL, and the store keeps the ticket's order token, o1.
        assertEquals(Stage.AwaitingPayment("https://pay.test/o1"), coordinator(api, store).startPurchase("lite", "fp"))
        assertEquals("o1", store.order)
        assertEquals("checkout lava lite", api.calls.single())
        for ((error, reason) in listOf(
            ApiError.Network("down") to Reason.Network,
            ApiError.Http(403, "offer_unavailable") to Reason.OfferUnavailable,
            ApiError.Http(403, "forbidden") to Reason.CheckoutUnavailable,
        )) {
            api.checkout = error
            // Each case gets a fresh Store; the shared Api only has its checkout answer swapped. A
            // 403 maps by its code: offer_unavailable becomes OfferUnavailable, and any other code
            // becomes CheckoutUnavailable.
            assertEquals(Stage.Failed(reason), coordinator(api, Store()).startPurchase("lite", "fp"))
        }
    }

    @Test
    fun pollingWaitsThroughPendingAndNetworkErrorsThenRedeemsTheCodeWhoseActivationIsRefused() {
        // Trace: poll one is Pending, then wait 7; poll two is a network error, then wait 7; poll
        // three is Ready C1. Activating C1 is then refused with 403, giving ActivationFailed.
        // Three polls and two waits, so no wait follows the last poll.
        val api = Api(CodeStatus.Pending, ApiError.Network("down"), CodeStatus.Ready("C1"))
        val store = Store().apply { order = "o1" }
        assertEquals(Stage.Failed(Reason.ActivationFailed), coordinator(api, store).resumePurchase("fp"))
        assertEquals(listOf("poll o1", "poll o1", "poll o1", "activate C1"), api.calls)
        assertEquals(listOf(7L, 7L), sleeps)
        // The refusal saves no code, token or config, and leaves the order token o1 stored.
        assertEquals(listOf(null, null, null, "o1"), listOf(store.code, store.token, store.config, store.order))
    }

    @Test
    fun pollingEndsOnAGoneOrderAStopOrTheLastPoll() {
        val gone = Store().apply { order = "o1" }
        assertEquals(Stage.Failed(Reason.OrderGone), coordinator(Api(CodeStatus.NotFound), gone).resumePurchase("fp"))
        // NotFound ends polling with OrderGone and clears the stored order token.
        assertNull(gone.order)

        val stopped = Store().apply { order = "o1" }
        val idle = Api()
        // The trailing lambda returns false before any poll, so the coordinator stops at Idle with
        // no call made and the order token kept.
        assertEquals(Stage.Idle, coordinator(idle, stopped).resumePurchase("fp") { false })
        assertEquals(emptyList<String>(), idle.calls)
        assertEquals("o1", stopped.order)

        // Exactly maxPolls Pending answers: four polls, then TimedOut. A fifth poll would throw
        // from the empty queue.
        val unpaid = Api(*Array(4) { CodeStatus.Pending })
        assertEquals(Stage.Failed(Reason.TimedOut), coordinator(unpaid, Store().apply { order = "o1" }).resumePurchase("fp"))
        // With no stored order there is nothing to poll, so Idle comes back without touching the
        // empty queue.
        assertEquals(Stage.Idle, coordinator(Api(), Store()).resumePurchase("fp"))
    }

    @Test
    fun trialFailuresAreClassifiedByStatusAndCode() {
        // A 403 counts as Used only with trial_used, and a 503 as SoldOut only with
        // trial_unavailable. A 429 is RateLimited whatever its code, and network and malformed
        // errors are Generic. The message argument names the failing case.
        for ((error, failure) in listOf(
            ApiError.Network("down") to Failure.Generic,
            ApiError.Malformed("x") to Failure.Generic,
            ApiError.Http(403, "trial_used") to Failure.Used,
            ApiError.Http(403, "promo_invalid") to Failure.Generic,
            ApiError.Http(429) to Failure.RateLimited,
            ApiError.Http(503, "trial_unavailable") to Failure.SoldOut,
            ApiError.Http(503) to Failure.Generic,
            ApiError.Http(400, "promo_invalid") to Failure.PromoInvalid,
            ApiError.Http(400, "promo_expired") to Failure.PromoExpired,
            ApiError.Http(400, "promo_used_up") to Failure.PromoUsedUp,
            ApiError.Http(400, "other") to Failure.Generic,
        )) assertEquals("$error", failure, TrialCoordinator.classify(error))
    }

    @Test
    fun aTrialPrefersASavedCodeChecksThePromoFirstAndRemembersOnlyAUsedTrial() {
        val api = Api()
        val store = Store()
        val trial = TrialCoordinator(api, Provisioning(api, store), store)
        // The padded ab promo is refused on the device with PromoInvalid, and the next line shows
        // that no request was sent.
        assertEquals(TrialCoordinator.Result.Failed(Failure.PromoInvalid, "promo malformed"), trial.start("fp", "k", " ab "))
        assertEquals(emptyList<String>(), api.calls)
        // The promo is trimmed and upper-cased before sending, and the default 503
        // trial_unavailable answer becomes SoldOut.
        assertEquals(Failure.SoldOut, (trial.start("fp", "k", " spring-26 ") as TrialCoordinator.Result.Failed).reason)
        assertEquals("trial SPRING-26", api.calls.last())
        // A SoldOut refusal leaves trialUsed false; only the 403 trial_used answer below sets it.
        assertTrue(!store.trialUsed)
        api.trial = ApiError.Http(403, "trial_used")
        trial.start("fp", "k")
        assertTrue(store.trialUsed)

        // A code already held is activated instead of asking for a trial.
        store.code = "TR-1"
        api.calls.clear()
        // With a code stored, start activates that code instead, and the promo is neither checked
        // nor sent. The refused activation makes the result Failed.
        assertTrue(trial.start("fp", "k", "PROMO1") is TrialCoordinator.Result.Failed)
        assertEquals(listOf("activate TR-1"), api.calls)
    }
}
