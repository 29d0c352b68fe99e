package io.connect.app.core.diag

/**
 * How the client fares toward a target through the proxy.
 */
enum class ProbeVerdict {
    /** Reached the target and got a usable response. */
    OK,

    /** Reached the target but the response was restricted. */
    RESTRICTED,

    /** The request never produced a usable response. */
    FAILED,
}
