package io.connect.app.core.diag

/** A local probe endpoint and its credentials. */
data class ProbeEndpoint(val port: Int, val username: String, val password: String)
