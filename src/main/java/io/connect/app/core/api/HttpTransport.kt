/*
 * Declares the single HTTP call the API layer depends on, returning status and body as an
 * HttpResponse.
 */
package io.connect.app.core.api

import java.io.IOException

/**
 * The boundary the API client crosses to make HTTP requests.
 *
 * @param method HTTP verb (`GET`, `POST`, …).
 * @param url full request URL.
 * @param body JSON request body, or null for requests without one.
 * @param headers extra request headers (e.g. `Authorization`).
 */
interface HttpTransport {
    /**
     * Declared to throw IOException, so Java callers must catch or declare it.
     */
    @Throws(IOException::class)
    fun request(
        method: String,
        url: String,
        body: String? = null,
        headers: Map<String, String> = emptyMap(),
    ): HttpResponse
}
