package io.connect.app.ui

import io.connect.app.purchase.PurchaseCoordinator
import java.util.concurrent.atomic.AtomicBoolean

/** Resumes a pending purchase, passing [keepGoing] to the coordinator as its continue check. */
internal suspend fun ConnectViewModel.resumePurchaseStage(keepGoing: AtomicBoolean): PurchaseCoordinator.Stage =
    coordinator.resumePurchase(fingerprint, keepGoing::get)
