/*
 * Derives the trial key from ANDROID_ID. ANDROID_ID survives a reinstall, so the key lets the
 * server recognise a device that already took the trial, while the id itself is never sent.
 */
package io.connect.app.core

import java.security.MessageDigest

/** The key is the lower-case hex SHA-256 of a fixed label and ANDROID_ID. */
object TrialKey {

    fun derive(androidId: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("connect-trial:$androidId".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
