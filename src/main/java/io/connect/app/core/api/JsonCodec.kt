/*
 * Converts wire keys between camelCase and snake_case one character at a time, and turns ISO-8601
 * timestamps into epoch milliseconds. When strict parsing fails, the timestamp is retried with its
 * fractional seconds removed. The key converters are independent; parseIso8601Millis uses
 * stripFractionalSeconds only for that fallback.
 */
package io.connect.app.core.api

import java.time.Instant

/**
 * Wire-codec helpers: key-casing conversion between camelCase and snake_case, and ISO-8601
 * parsing with a fallback for fractional seconds that java.time rejects.
 */
object JsonCodec {
    /**
     * camelCase → snake_case: insert an underscore before each uppercase letter and
     * lower-case it.
     */
    fun toSnakeCase(camel: String): String = buildString(camel.length + 4) {
        for (ch in camel) {
            // Example: "bytesDelta" becomes "bytes_delta"; a leading capital gives a leading
            // underscore.
            if (ch.isUpperCase()) {
                append('_')
                append(ch.lowercaseChar())
            } else {
                append(ch)
            }
        }
    }

    /**
     * snake_case → camelCase: drop each underscore and upper-case the letter after it.
     */
    fun toCamelCase(snake: String): String {
        val out = StringBuilder(snake.length)
        // Set by an underscore so the next character is upper-cased; runs of underscores and a
        // trailing one vanish, e.g. "expires_at" becomes "expiresAt".
        var upper = false
        for (ch in snake) {
            when {
                ch == '_' -> upper = true
                upper -> { out.append(ch.uppercaseChar()); upper = false }
                else -> out.append(ch)
            }
        }
        return out.toString()
    }

    /**
     * Parse an ISO-8601 timestamp to epoch milliseconds; null if it is blank or not a valid
     * instant. Tries strict parsing first, then retries after stripping the fractional-seconds
     * part.
     */
    fun parseIso8601Millis(raw: String): Long? {
        val value = raw.trim()
        if (value.isEmpty()) return null
        return try {
            Instant.parse(value).toEpochMilli()
        } catch (_: Throwable) {
            // Without a dot there is nothing to strip, so the value counts as unparseable.
            val stripped = stripFractionalSeconds(value) ?: return null
            runCatching { Instant.parse(stripped).toEpochMilli() }.getOrNull()
        }
    }

    /**
     * Drop the first `.` and the digits following it, keeping whatever comes after (such as
     * the timezone designator). Returns null when the string has no `.`.
     */
    internal fun stripFractionalSeconds(value: String): String? {
        val dot = value.indexOf('.')
        if (dot < 0) return null
        var end = dot + 1
        // Example: "10:00:00.123Z" skips the digits "123", giving "10:00:00Z".
        while (end < value.length && value[end].isDigit()) end++
        return value.substring(0, dot) + value.substring(end)
    }
}
