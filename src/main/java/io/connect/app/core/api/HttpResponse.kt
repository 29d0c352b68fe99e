/*
 * Pairs a status code with body text, treating any 2xx as success.
 */
package io.connect.app.core.api

/** A minimal HTTP response: the status code and the body text. */
data class HttpResponse(val status: Int, val body: String) {
    val isSuccess: Boolean get() = status in 200..299
}
