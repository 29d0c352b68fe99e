/*
 * Returns the trial source's answer on whether a trial is offered, unchanged.
 */
package io.connect.app.ui

internal suspend fun ConnectViewModel.checkTrialOffered(): Boolean =
    trial.isOffered()
