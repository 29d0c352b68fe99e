package io.connect.app.core.api

/** Config request body carrying the caller's session token. */
data class ConfigRequest(val sessionToken: String)
