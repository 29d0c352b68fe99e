/*
 * Runs control-plane flows through the app UI against a ControlPlaneServer opened on the port of
 * BuildConfig.CONTROL_PLANE_BASE_URL, so the app's own client reaches it. The server keeps every
 * request as a text line starting with its method and path. It also holds a map of orders that a
 * test can fill to mark an order paid. Tests assert both what the screen shows and what was sent.
 * A test that never calls serve sees the control plane down, and the server is closed after each
 * test.
 */
package io.connect.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import controlplane.ControlPlaneServer
import io.connect.app.BuildConfig
import io.connect.app.R
import io.connect.app.SystemPart
import io.connect.app.config.ConfigStore
import io.connect.app.purchase.AndroidPurchaseStore
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * The jobs that go through the control plane, driven through MainActivity and the real
 * ConnectViewModel against its loopback stand-in (stubs/control-plane) and its catalog.json.
 */
@RunWith(AndroidJUnit4::class)
class ServerJobsTest : ScreenTest() {
    /**
     * A new AndroidPurchaseStore on each read, over the app's own storage, so it sees what the app
     * saved.
     */
    private val store get() = AndroidPurchaseStore(app)

    /**
     * Stays null in tests that check behavior with the control plane down.
     */
    private var server: ControlPlaneServer? = null

    @After fun stopServer() {
        server?.close()
    }

    /**
     * The port is taken from the configured base URL, so the app's requests land here.
     */
    private fun serve() = ControlPlaneServer(URI(BuildConfig.CONTROL_PLANE_BASE_URL).port).also { server = it }

    /**
     * Requests are matched by prefix, as in "POST /v1/activate", and the !! fails if serve was not
     * called.
     */
    private fun sent(route: String) = server!!.requests.filter { it.startsWith(route) }

    private fun leaveAndReturn(scenario: ActivityScenario<MainActivity>) {
        // Moving to STARTED pauses the activity, and going back to RESUMED runs its resume
        // handling again.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    private fun nextOpened(scenario: ActivityScenario<MainActivity>): Intent {
        var opened: Intent? = null
        // onActivity runs on the main thread. The captured intent is returned afterwards, and !!
        // fails if nothing was started.
        scenario.onActivity { opened = shadowOf(it).nextStartedActivity }
        return opened!!
    }

    @Test
    fun plansShowTheCatalogWithNamesPricesAndSeatsButNotASoldOutOffer() {
        serve()
        launch()
        tab(R.string.tab_plans)
        until { shown(text(R.string.plan_name_lite)) }
        // Prices and wheel items are matched as exact text, formatted by the app's own strings.
        rule.onNodeWithText("149").assertExists()
        rule.onNodeWithText(text(R.string.plan_wheel_item, 200, 30)).assertExists()
        // The third plan in the wheel is the limited offer with seats; the sold-out one is gone.
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        until { shown(text(R.string.plan_name_start)) }
        rule.onNodeWithText(text(R.string.plan_wheel_item, 100, 90)).assertExists()
        // The sold-out item and the intro plan are not listed.
        rule.onNodeWithText(text(R.string.plan_wheel_item, 100, 30)).assertDoesNotExist()
        rule.onNodeWithText(text(R.string.plan_name_intro)).assertDoesNotExist()
        rule.onNodeWithText("249").assertExists()
        rule.onNodeWithText(text(R.string.plan_summary_period, 100, 30, 90)).assertExists()
        rule.onNodeWithText(text(R.string.plan_offer_seats, 7, 100)).assertExists()
    }

    @Test
    fun plansOfferARetryWhileTheControlPlaneIsDownWhichThenLoads() {
        launch()
        tab(R.string.tab_plans)
        // No server is running yet, so the plans request fails and the retry shows.
        until { shown(text(R.string.plans_retry)) }
        // The server starts only now, so it is the retry tap that must load the catalog.
        serve()
        tap(text(R.string.plans_retry))
        until { shown(text(R.string.plan_name_lite)) }
    }

    @Test
    fun buyOpensThePaymentPageAndWaitsThenAPaidOrderIsRedeemedButItsActivationIsRefused() {
        val server = serve()
        val scenario = launch()
        tab(R.string.tab_plans)
        until { shown(text(R.string.plan_name_lite)) }
        tap(text(R.string.plan_buy))
        until { shown(text(R.string.purchase_awaiting)) }
        // Exactly one checkout went out, and it names the lite plan.
        assertTrue(sent("POST /v1/pay/checkout/lava").single().contains(""""plan_id":"lite""""))
        val page = nextOpened(scenario)
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.dataString!!.startsWith("${server.baseUrl}/pay/"))
        // The page's last path segment is the order token, which the store keeps for polling.
        val token = page.data!!.lastPathSegment!!
        assertEquals(token, store.loadOrderToken())

        // Back from the payment page the order is polled again; it is still unpaid.
        leaveAndReturn(scenario)
        until { sent("GET /v1/pay/code/$token").isNotEmpty() }
        rule.onNodeWithText(text(R.string.purchase_awaiting)).assertExists()
        // Only a test pays an order.
        server.orders[token] = "PAID-2026"
        // The next poll finds the code and the server refuses its activation, so the failure
        // message replaces the awaiting text.
        until { shown(text(R.string.purchase_failed_activation)) }
        assertTrue(sent("POST /v1/activate").single().contains(""""code":"PAID-2026""""))
        assertNull(store.loadSessionToken())
        // A refused activation stores no session and no code.
        assertNull(store.loadCode())
    }

    @Test
    fun aTypedCodeIsRefusedAndNothingIsStored() {
        serve()
        launch()
        tab(R.string.tab_account)
        // The activate button stays disabled while the field is empty.
        rule.onNodeWithText(text(R.string.manual_activate)).performScrollTo().assertIsNotEnabled()
        field(text(R.string.manual_code_hint)).performScrollTo().performTextInput("abcd-efgh")
        rule.onNodeWithText(text(R.string.manual_activate)).assertIsEnabled()
        tap(text(R.string.manual_activate))
        until { shown(text(R.string.purchase_failed_activation)) }
        // abcd-efgh is sent as ABCDEFGH, upper-cased with the hyphen dropped.
        assertTrue(sent("POST /v1/activate").single().contains(""""code":"ABCDEFGH""""))
        assertNull(store.loadCode())
        assertNull(store.loadSessionToken())
        // Nothing is stored after the refusal, not even a config.
        assertNull(ConfigStore(app).load())
    }

    @Test
    fun theTrialIsOfferedAndEveryStartShowsItsRefusalAMalformedPromoBeforeAnyRequest() {
        serve()
        launch()
        // The trial button appears after launch without any tap.
        until { shown(text(R.string.trial_cta)) }
        tap(text(R.string.trial_cta))
        until { shown(text(R.string.trial_failed_sold_out)) }
        // Without a promo, the request carries no promo_code key.
        assertFalse(sent("POST /v1/trial").single().contains("promo_code"))

        tap(text(R.string.promo_toggle))
        field(text(R.string.promo_hint)).performScrollTo().performTextInput("no")
        tap(text(R.string.trial_cta))
        until { shown(text(R.string.trial_failed_promo_invalid)) }
        // The two-letter promo is refused on the device, so there is still only one trial request.
        assertEquals(1, sent("POST /v1/trial").size)

        // The field is found by its current text, no.
        field("no").performTextReplacement(" spring-2026 ")
        tap(text(R.string.trial_cta))
        until { shown(text(R.string.trial_failed_sold_out)) }
        // The promo is sent trimmed and upper-cased.
        assertTrue(sent("POST /v1/trial").last().contains(""""promo_code":"SPRING-2026""""))
        // A sold-out refusal neither marks the trial used nor stores a session.
        assertFalse(store.isTrialUsed())
        assertNull(store.loadSessionToken())
    }

    @Test
    fun aNewerReleaseShowsTheBannerWhoseDownloadOpensItsPageAndDismissHidesItForThatVersion() {
        serve()
        val scenario = launch()
        // The version in the banner comes from the server's latest-release answer.
        val banner = text(R.string.update_available, "0.1.18")
        until { shown(banner) }
        rule.onNodeWithText(text(R.string.update_download)).performClick()
        val page = nextOpened(scenario)
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(Uri.parse("https://vpn-service.example/download/connect-0.1.18.apk"), page.data)
        // Later dismisses the banner for this release.
        rule.onNodeWithText(text(R.string.update_later)).performClick()
        until { !shown(banner) }

        // A new process checks again and gets the same release, which stays hidden.
        scenario.close()
        SystemPart(app)
        launch()
        // The second launch checks for a release again.
        until { sent("GET /v1/app/latest").size == 2 }
        val end = System.currentTimeMillis() + 500
        // Half a second of wall time with the main looper running leaves room for a late banner to
        // appear.
        until { System.currentTimeMillis() > end }
        // The dismissed release stays hidden after the relaunch.
        assertFalse(shown(banner))
    }

    @Test
    fun withoutASessionTheRefreshOnResumeAndTheInviteCardSendAndShowNothing() {
        serve()
        val scenario = launch()
        tab(R.string.tab_account)
        leaveAndReturn(scenario)
        // Plans are requested twice, once at launch and once on resume.
        until { sent("POST /v1/pay/app-plans").size == 2 }
        // The second space-separated field is the path, and none of the status, config or referral
        // routes was requested.
        assertEquals(emptyList<String>(), server!!.requests.filter { it.split(' ')[1] in setOf("/v1/status", "/v1/config", "/v1/referral") })
        // Nothing of the invite card shows without a session.
        for (id in listOf(R.string.invite_title, R.string.invite_loading, R.string.invite_failed)) {
            rule.onNodeWithText(text(id)).assertDoesNotExist()
        }
    }
}
