/*
 * Starts a trial through the view model's trial helper, passing its fingerprint, an optional key
 * and optional promo input.
 */
package io.connect.app.ui

import io.connect.app.purchase.TrialCoordinator

internal suspend fun startTrialResult(m: ConnectViewModel, key: String, promoInput: String?): TrialCoordinator.Result =
    m.trial.start(
        m.fingerprint,
        key,
        promoInput,
    )
