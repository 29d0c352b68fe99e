package io.connect.app.core.api

/**
 * Control-plane failure shapes.
 */
sealed class ApiError(message: String) : Exception(message) {

    /** The server answered with an error [status], optionally carrying a
     *  machine-readable [code]. */
    class Http(val status: Int, val code: String? = null) :
        ApiError(if (code != null) "http $status $code" else "http $status")

    /** The transport itself failed. */
    class Network(cause: String) : ApiError("network: $cause")

    /** A response body that did not match the expected shape. */
    class Malformed(detail: String) : ApiError("malformed: $detail")
}
