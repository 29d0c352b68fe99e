/*
 * Checks InviteCard's pure decision functions with fixed values, with no Android or server
 * involved. Each test feeds argument combinations and compares the returned flag or View.
 */
package io.connect.app.ui

import io.connect.app.core.api.ApiError
import io.connect.app.core.api.InviteInfo
import io.connect.app.core.heartbeat.Enforcement
import io.connect.app.ui.InviteCard.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** When the invite card shows, in which state, and which invites and refusals it accepts. */
class InviteCardTest {
    /**
     * The link's c parameter repeats the invite's code, and the usability test varies exactly
     * those two fields.
     */
    private val invite = InviteInfo("AB12-CD34", "https://i.test/j?c=AB12-CD34", 7, 3, 5, 10, 30)

    @Test
    fun onlyAPaidUnrevokedUnexpiredSubscriptionIsEligible() {
        assertTrue(InviteCard.eligible(true, "std1", null, null, 1_000))
        // The fourth argument is compared with the fifth. 1_001 against 1_000 passes even with
        // EXPIRED enforcement, while 1_000 against 1_000 fails, so the fourth must be strictly
        // later; null passes.
        assertTrue(InviteCard.eligible(true, "std1", Enforcement.EXPIRED, 1_001, 1_000))
        assertFalse(InviteCard.eligible(true, "std1", null, 1_000, 1_000))
        assertFalse(InviteCard.eligible(false, "std1", null, null, 1_000))
        assertFalse(InviteCard.eligible(true, PlanCopy.TRIAL, null, null, 1_000))
        assertFalse(InviteCard.eligible(true, "std1", Enforcement.REVOKED, null, 1_000))
    }

    @Test
    fun theViewRanksHiddenThenReadyThenLoadingThenFailed() {
        assertEquals(View.Hidden, InviteCard.view(false, invite, false, false, false))
        // A true last flag hides the card even when a ready invite is present.
        assertEquals(View.Hidden, InviteCard.view(true, invite, false, false, true))
        assertEquals(View.Ready, InviteCard.view(true, invite, true, true, false))
        // The same invite with an http link is not Ready and falls back to Loading.
        assertEquals(View.Loading, InviteCard.view(true, invite.copy(link = "http://i.test/j?c=AB12-CD34"), true, true, false))
        // Without an invite, the fourth flag picks Failed when true and Loading when false.
        assertEquals(View.Failed, InviteCard.view(true, null, false, true, false))
        assertEquals(View.Loading, InviteCard.view(true, null, false, false, false))
    }

    @Test
    fun anInviteIsUsableWhenItsLinkCarriesItsCodeAndOnlyRefusalsArePermanent() {
        // Each of these is rejected: a short lowercase code, a link whose c differs from the code,
        // and a link containing a space.
        for (bad in listOf(invite.copy(code = "ab"), invite.copy(link = "https://i.test/j?c=OTHER1"), invite.copy(link = "https://i.test/ j?c=AB12-CD34"))) {
            assertFalse("$bad", InviteCard.isUsable(bad))
        }
        // 401 and 403 are permanent whatever their code, and 503 only with referral_unavailable.
        // Plain 503, 500 and network errors are not permanent.
        for (e in listOf(ApiError.Http(401), ApiError.Http(403), ApiError.Http(503, "referral_unavailable"))) assertTrue(InviteCard.isPermanent(e))
        for (e in listOf(ApiError.Http(503), ApiError.Http(500), ApiError.Network("down"))) assertFalse(InviteCard.isPermanent(e))
    }
}
