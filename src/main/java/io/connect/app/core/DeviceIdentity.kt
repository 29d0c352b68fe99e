/*
 * Derives the device fingerprint sent to the control plane from the per-install id, so the raw id
 * never leaves the device. The same install id always gives the same fingerprint.
 */
package io.connect.app.core

import java.security.MessageDigest

/** The fingerprint is the lower-case hex SHA-256 of a fixed label and the install id. */
object DeviceIdentity {

    fun fingerprint(installId: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest("connect-device:$installId".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
