package io.connect.app.core.diag

/** Stages of a reachability probe. */
enum class ProbePhase { LOCAL, SOCKS, TLS, HTTP }
