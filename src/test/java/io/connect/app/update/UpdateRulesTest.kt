/*
 * Tests UpdatePolicy's pure rules, then UpdateChecker over time with a fake UpdateApi, an
 * in-memory UpdateStore and a clock the test moves by hand. The checker test is one sequence, so
 * each step relies on the cached offer and the call count left by the steps before it.
 */
package io.connect.app.update

import io.connect.app.core.api.ApiError
import io.connect.app.core.api.ReleaseInfo
import io.connect.app.core.api.UpdateApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Which releases are offered and from where, and how often the checker asks. */
class UpdateRulesTest {
    private val hosts = setOf("dl.test")

    @Test
    fun onlyANewerUndismissedVersionIsOfferedAndOnlyFromAnAllowedHttpsHost() {
        // The offered code must be above the installed one, and a dismissal of 19 hides only 19:
        // code 20 is still offered.
        assertTrue(UpdatePolicy.shouldOffer(19, 18, 0))
        assertFalse(UpdatePolicy.shouldOffer(18, 18, 0))
        assertFalse(UpdatePolicy.shouldOffer(19, 18, 19))
        assertTrue(UpdatePolicy.shouldOffer(20, 18, 19))

        // Parsing lowercases and trims each entry and drops blanks, a name starting with a hyphen
        // and one holding an underscore.
        assertEquals(setOf("dl.test", "b.test"), UpdatePolicy.parseAllowedHosts(" DL.test, ,b.test,-x.test,a_b.test"))
        assertTrue(UpdatePolicy.isAllowedDownloadUrl("https://DL.test/app.apk?v=19#x", hosts))
        // Refused in turn: plain http, an explicit port, user info, a subdomain, a longer host
        // sharing the prefix, a space in the path, and a URL longer than MAX_URL_LENGTH.
        for (url in listOf(
            "http://dl.test/app.apk", "https://dl.test:8443/app.apk", "https://u@dl.test/app.apk",
            "https://cdn.dl.test/app.apk", "https://dl.test.evil/app.apk", "https://dl.test/a b.apk",
            "https://dl.test/" + "a".repeat(UpdatePolicy.MAX_URL_LENGTH),
        )) assertFalse(url, UpdatePolicy.isAllowedDownloadUrl(url, hosts))
        assertFalse(UpdatePolicy.isAllowedDownloadUrl("https://dl.test/app.apk", emptySet()))
        assertFalse(UpdatePolicy.isValidVersionCode(0))
        assertFalse(UpdatePolicy.isValidVersionName("-1.0"))
    }

    /**
     * An ApiError answer is thrown from latestRelease and anything else is returned as the
     * release; calls counts every request.
     */
    private class Api(var answer: Any?) : UpdateApi {
        var calls = 0
        override fun latestRelease(): ReleaseInfo? {
            calls++
            return answer.let { if (it is ApiError) throw it else it as ReleaseInfo? }
        }
    }

    private class Store : UpdateStore {
        var dismissed = 0L
        override fun dismissedVersionCode() = dismissed
        override fun saveDismissedVersionCode(code: Long) { dismissed = code }
    }

    @Test
    fun theCheckerAsksOncePerIntervalKeepsItsOfferOnFailureAndDropsAnUnusableOrDismissedOne() {
        val release = ReleaseInfo(19, "0.1.18", "https://dl.test/app.apk")
        val api = Api(release)
        var now = 1_000L
        // With a 100 ms interval: the check at 1000 fetches; at 1099 the cached offer comes back
        // with no call; at 1100 the fetch fails and the offer stays; at 1200 a URL on a foreign
        // host clears it; at 1300 it returns until dismissed, making 4 calls in all.
        val checker = UpdateChecker(api, Store(), 18, hosts, { now }, minIntervalMs = 100)
        val offer = UpdateChecker.Offer(19, "0.1.18", "https://dl.test/app.apk")
        assertEquals(offer, checker.check())
        now += 99
        api.answer = null
        assertEquals(offer, checker.check())
        assertEquals(1, api.calls)
        now += 1
        api.answer = ApiError.Network("down")
        assertEquals(offer, checker.check())
        now += 100
        api.answer = release.copy(downloadUrl = "https://other.test/app.apk")
        assertNull(checker.check())
        now += 100
        api.answer = release
        checker.check()
        checker.dismiss(19)
        assertNull(checker.current())
        assertEquals(4, api.calls)

        val off = Api(release)
        // With no allowed hosts the checker never asks the API.
        assertNull(UpdateChecker(off, Store(), 18, emptySet(), { 0 }).check())
        assertEquals(0, off.calls)
    }
}
