package io.connect.app.core.heartbeat

/** Which revocation the server reported. */
public enum class Enforcement {
    REVOKED,
    EXPIRED,
}
