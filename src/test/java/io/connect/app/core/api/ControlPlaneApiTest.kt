/*
 * Drives ControlPlaneApi through a scripted Transport. Each call consumes the next queued reply,
 * and the test checks the recorded request lines, headers and the parsed result or ApiError.
 */
package io.connect.app.core.api

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** ControlPlaneApi's requests, parsing, fallback route and error codes over a transport written here. */
class ControlPlaneApiTest {
    /** Answers each request with the next of [replies] (a status and body, or an IOException to throw). */
    private class Transport(vararg replies: Any) : HttpTransport {
        /**
         * Replies are consumed in order, and a request with none left fails on removeFirst.
         */
        private val replies = ArrayDeque(replies.toList())
        /**
         * Each entry is "method url body", with a null body printed as null.
         */
        val sent = mutableListOf<String>()
        val headers = mutableListOf<Map<String, String>>()

        override fun request(method: String, url: String, body: String?, headers: Map<String, String>): HttpResponse {
            sent += "$method $url $body"
            this.headers += headers
            return when (val r = replies.removeFirst()) {
                is IOException -> throw r
                else -> (r as Pair<*, *>).let { HttpResponse(it.first as Int, it.second as String) }
            }
        }
    }

    private fun api(t: Transport) = ControlPlaneApi("https://cp.test//", t)

    @Test
    fun plansAreParsedAndFallBackToThePublicRouteOnlyWhenTheAppRouteIsMissing() {
        val plans = """{"plans":[{"plan_id":"lite","title":"Lite","traffic_mb":51200.0,"duration_days":30,"currency":"RUB",""" +
            """"offer_remaining":5.0,"offer_total":10},{"plan_id":"std1","title":"S","traffic_mb":1,"duration_days":1,"price":2.5,"currency":"RUB"}]}"""
        // A 404 from the app route makes listPlans retry on the public GET route.
        val t = Transport(404 to "", 200 to plans)
        val parsed = api(t).listPlans("fp", null)
        assertEquals(listOf("""POST https://cp.test/v1/pay/app-plans {"device_fingerprint":"fp"}""", "GET https://cp.test/v1/pay/plans null"), t.sent)
        // 51200.0 comes out as the integer 51200, and this plan's absent price comes out null.
        assertEquals(PlanOffer("lite", "Lite", 51200, 30, null, "RUB", null, null, 10), parsed[0])
        assertEquals(2.5, parsed[1].price)

        // A 405 also falls back. The trial key joins the body with its quote escaped.
        val withKey = Transport(405 to "", 200 to """{"plans":[]}""")
        assertEquals(emptyList<PlanOffer>(), api(withKey).listPlans("fp", "k\"1"))
        assertTrue(withKey.sent[0].endsWith("""{"device_fingerprint":"fp","trial_key":"k\"1"}"""))

        // A 503 does not fall back. Its string detail becomes the error code.
        val refused = assertThrows(ApiError.Http::class.java) { api(Transport(503 to """{"detail":"maintenance"}""")).listPlans("fp", null) }
        assertEquals(503 to "maintenance", refused.status to refused.code)
        // A plans value that is an object, not an array, is Malformed.
        assertThrows(ApiError.Malformed::class.java) { api(Transport(200 to """{"plans":{}}""")).listPlans("fp", null) }
    }

    @Test
    fun errorsBecomeNetworkHttpWithItsCodeOrMalformed() {
        // An IOException with no message gives a Network error named by the exception's simple
        // class name.
        val down = assertThrows(ApiError.Network::class.java) { api(Transport(IOException())).trialAvailable() }
        assertEquals("network: IOException", down.message)
        // Here the code comes from an object detail's error field.
        val refusing = Transport(403 to """{"detail":{"error":"trial_used"}}""")
        val coded = assertThrows(ApiError.Http::class.java) { api(refusing).startTrial("fp", "k", "PROMO") }
        assertEquals(403 to "trial_used", coded.status to coded.code)
        assertTrue(refusing.sent[0].endsWith(""""trial_key":"k","promo_code":"PROMO"}"""))
        // No code is found in non-JSON, a top-level array, an array detail or a missing detail.
        for (body in listOf("<html>", """["x"]""", """{"detail":[1]}""", "{}")) assertNull(ControlPlaneApi.errorCode(body))
        assertThrows(ApiError.Malformed::class.java) { api(Transport(200 to """["available"]""")).trialAvailable() }
        assertThrows(ApiError.Malformed::class.java) { api(Transport(200 to """{"available":"yes"}""")).trialAvailable() }
        // A negative delta is refused before anything is sent.
        val idle = Transport()
        // idle has no replies, so any request would throw NoSuchElementException and fail this
        // assertion.
        assertThrows(IllegalArgumentException::class.java) { api(idle).heartbeat("s", -1) }
        assertEquals(emptyList<String>(), idle.sent)
    }

    @Test
    fun anOrderIsPolledToItsCodeAndAnUnknownOneIsNotFound() {
        // Pending, then ready with a code. A 404 and a refunded status both read as NotFound, and
        // ready without a code is Malformed.
        val t = Transport(
            200 to """{"status":"pending"}""", 200 to """{"status":"ready","code":"AB12"}""",
            404 to "", 200 to """{"status":"refunded"}""", 200 to """{"status":"ready"}""",
        )
        val a = api(t)
        assertEquals(CodeStatus.Pending, a.fetchCode("t1"))
        assertEquals(CodeStatus.Ready("AB12"), a.fetchCode("t1"))
        assertEquals(CodeStatus.NotFound, a.fetchCode("t1"))
        assertEquals(CodeStatus.NotFound, a.fetchCode("t1"))
        assertThrows(ApiError.Malformed::class.java) { a.fetchCode("t1") }
        assertEquals("GET https://cp.test/v1/pay/code/t1 null", t.sent[0])
    }

    @Test
    fun theLatestReleaseIsNullOnlyWhenExplicitAndNeedsAnIntegerVersionCode() {
        // Only an explicit null latest gives null. A missing latest, a version_code of 19.0 and an
        // array latest are each Malformed.
        val release = """{"latest":{"version_code":19,"version_name":"0.1.18","download_url":"https://d.test/a.apk"}}"""
        val t = Transport(200 to release, 200 to """{"latest":null}""")
        assertEquals(ReleaseInfo(19, "0.1.18", "https://d.test/a.apk"), api(t).latestRelease())
        assertNull(api(t).latestRelease())
        assertEquals("GET https://cp.test/v1/app/latest?platform=android null", t.sent[0])
        // The release check sends NEUTRAL_HEADERS, not headers of its own.
        assertEquals(ControlPlaneApi.NEUTRAL_HEADERS, t.headers[0])
        for (body in listOf("{}", release.replace("19", "19.0"), """{"latest":[]}""")) {
            assertThrows(ApiError.Malformed::class.java) { api(Transport(200 to body)).latestRelease() }
        }
    }
}
