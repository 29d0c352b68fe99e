package io.connect.app.core.api

/**
 * A checkout reply. [orderToken] is how the app follows the purchase back
 * to an activation code ([ControlPlane.fetchCode]); [paymentUrl] is where the
 * user completes the payment.
 */
data class CheckoutTicket(val paymentUrl: String, val orderToken: String)
