/*
 * Turns one activation attempt into a purchase stage; only ApiError is caught, so any other
 * exception reaches the caller, and each outcome is recorded in the diagnostic log.
 */
package io.connect.app.ui

import io.connect.app.core.api.ApiError
import io.connect.app.core.diag.DiagLog
import io.connect.app.purchase.PurchaseCoordinator

/**
 * Redeems an activation [code] and advances the purchase stage.
 *
 * If [ConnectViewModel.provisioning] activation succeeds the stage becomes [PurchaseCoordinator.Stage.Ready].
 * On failure the stage becomes [PurchaseCoordinator.Stage.Failed] with a [PurchaseCoordinator.Reason]:
 *   - [ApiError.Network] -> [PurchaseCoordinator.Reason.Network]
 *   - everything else -> [PurchaseCoordinator.Reason.ActivationFailed]
 *
 * The activation code is never logged.
 */
internal suspend fun ConnectViewModel.activateWithCodeStage(code: String): PurchaseCoordinator.Stage =
    try {
        // Sends the code together with the view model's fingerprint; any ApiError skips straight
        // to the catch block.
        provisioning.activate(code, fingerprint)
        DiagLog.event("activate", "ok")
        PurchaseCoordinator.Stage.Ready
    } catch (e: ApiError) {
        // Records only the error's simple class name and message, never the code.
        DiagLog.event("activate", "failed ${e::class.java.simpleName}: ${e.message}")
        val reason = when (e) {
            is ApiError.Network -> PurchaseCoordinator.Reason.Network
            else -> PurchaseCoordinator.Reason.ActivationFailed
        }
        PurchaseCoordinator.Stage.Failed(reason)
    }
