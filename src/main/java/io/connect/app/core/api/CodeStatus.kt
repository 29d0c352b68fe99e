package io.connect.app.core.api

/**
 * Result of redeeming an order token for its activation code.
 */
sealed interface CodeStatus {
    /** Unknown order token. */
    data object NotFound : CodeStatus

    /** The code is not available yet. */
    data object Pending : CodeStatus

    /** The activation [code] is available. */
    data class Ready(val code: String) : CodeStatus
}
