/*
 * Persists the update version code the user dismissed in private SharedPreferences.
 */
package io.connect.app.update

import android.content.Context
import android.content.SharedPreferences

/**
 * [UpdateStore] поверх SharedPreferences. Хранит только версию, которую пользователь отклонил.
 */
internal class PrefsUpdateStore(context: Context) : UpdateStore {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Yields 0 when nothing has been dismissed yet.
     */
    override fun dismissedVersionCode(): Long = prefs.getLong(KEY_DISMISSED, 0L)

    override fun saveDismissedVersionCode(code: Long) {
        // apply() updates the in-memory values at once and writes to disk asynchronously.
        prefs.edit().putLong(KEY_DISMISSED, code).apply()
    }

    private companion object {
        const val PREFS = "connect_update"
        const val KEY_DISMISSED = "dismissed_version_code"
    }
}
