package io.connect.app.core.api

/** Activation request body: the activation code plus this device's fingerprint. */
data class ActivateRequest(
    /** Activation code entered by the user. */
    val code: String,
    /** Per-install device id. */
    val deviceFingerprint: String,
)
