/*
 * Exposes the view model's update check as one suspend call.
 */
package io.connect.app.ui

import io.connect.app.update.UpdateChecker

internal suspend fun ConnectViewModel.checkForUpdateOffer(): UpdateChecker.Offer? = updates.check()
