/*
 * Starts a purchase for one plan through the view model's coordinator, passing its fingerprint and
 * current trial key.
 */
package io.connect.app.ui

import io.connect.app.purchase.PurchaseCoordinator

internal suspend fun startPurchaseStage(m: ConnectViewModel, planId: String): PurchaseCoordinator.Stage =
    m.coordinator.startPurchase(
        planId = planId,
        deviceFingerprint = m.fingerprint,
        trialKey = m.trialKey(),
    )
