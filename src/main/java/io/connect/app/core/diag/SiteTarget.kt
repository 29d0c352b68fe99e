package io.connect.app.core.diag

/** One site probed through the proxy. */
data class SiteTarget(
    val id: String,
    val name: String,
    val host: String,
    val path: String = "/",
    /** Status codes that count as OK. `null` = any 2xx/3xx. */
    val expect: Set<Int>? = null,
    /** Whether to read the body even when the result is OK. */
    val readBody: Boolean = false,
    /**
     * Whether a TLS failure caused by an untrusted certificate is reported as OK
     * (marked `untrusted-cert`) instead of a failure. Other TLS errors are never
     * tolerated.
     */
    val tolerateUntrustedCert: Boolean = false,
    val domestic: Boolean = false,
)
