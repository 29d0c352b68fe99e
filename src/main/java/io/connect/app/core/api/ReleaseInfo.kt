package io.connect.app.core.api

/** Канал оновлень: що саме зараз опубліковано. */
data class ReleaseInfo(
    /** Код версії. */
    val versionCode: Long,
    val versionName: String,
    val downloadUrl: String,
)
