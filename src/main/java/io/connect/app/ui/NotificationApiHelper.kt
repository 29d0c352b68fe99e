/*
 * Gathers the two channel-based notification constructors in one object, so callers create
 * builders and channels through it once their version check passes.
 */
package io.connect.app.ui

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context

/**
 * Wrappers for the API 26 notification constructors. Call them only when `SDK_INT >= 26`.
 */
internal object NotificationApiHelper {
    /**
     * The builder is bound to channelId, so a channel with that id should exist first, created
     * through channel.
     */
    fun builder(context: Context, channelId: String): Notification.Builder =
        Notification.Builder(context, channelId)

    fun channel(id: String, name: CharSequence, importance: Int): NotificationChannel =
        NotificationChannel(id, name, importance)
}
