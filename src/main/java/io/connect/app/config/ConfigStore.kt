/*
 * Keeps one config text on disk: save overwrites the whole file, load reads it back, and clear
 * deletes it.
 */
package io.connect.app.config

import android.content.Context
import java.io.File

/**
 * Persists the last-known-good config as a single file in the app's files directory.
 */
class ConfigStore(context: Context) {

    private val file = File(context.filesDir, FILE_NAME)

    /** Save a validated config as the last-known-good snapshot. */
    fun save(configJson: String) {
        // writeText replaces the previous snapshot entirely rather than appending to it.
        file.writeText(configJson, Charsets.UTF_8)
    }

    /** The last-known-good snapshot, or null when none is stored, it can't be read, or it is blank. */
    fun load(): String? {
        if (!file.exists()) return null
        return runCatching { file.readText(Charsets.UTF_8) }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    /**
     * Reads the entire file to answer, so a blank or unreadable file counts as no config.
     */
    fun hasConfig(): Boolean = load() != null

    fun clear() {
        file.delete()
    }

    companion object {
        private const val FILE_NAME = "last_known_good_config.json"
    }
}
