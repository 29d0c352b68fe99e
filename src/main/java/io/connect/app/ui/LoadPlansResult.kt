/*
 * Fetches plan offers for this device's fingerprint together with the current trialKey.
 */
package io.connect.app.ui

import io.connect.app.core.api.PlanOffer

internal suspend fun ConnectViewModel.loadPlansResult(): List<PlanOffer> =
    api.listPlans(fingerprint, trialKey())
