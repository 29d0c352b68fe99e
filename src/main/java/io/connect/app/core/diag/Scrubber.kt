/*
 * Scrubs text with regex passes run in a fixed order. Caller masks run first, for example those
 * from nodeMasks. Then ANSI escapes are stripped, then UUIDs and long codes are masked, and opaque
 * tokens are masked last.
 */
package io.connect.app.core.diag

/**
 * Pure string transforms that mask sensitive content before it is logged or shared.
 *
 * [clean] applies, in order:
 * 1. Caller-supplied masks.
 * 2. Removal of ANSI escape sequences.
 * 3. UUIDs.
 * 4. Long bare upper-case/digit codes.
 * 5. Opaque token-shaped runs (32 or more of `[A-Za-z0-9_+/=-]`).
 */
object Scrubber {

    private val ANSI = Regex("\u001B\\[[0-9;]*[A-Za-z]")
    private val UUID = Regex("\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b")
    private val CODE = Regex("\\b[0-9A-Z]{20,}\\b")
    private val TOKEN = Regex("[A-Za-z0-9_+/=-]{32,}")

    private const val MASK = "<redacted>"

    /**
     * Scrubs [text]. [masks] are applied first, each replacement taken literally; then the
     * standard ANSI / UUID / code / opaque-token passes run.
     */
    fun clean(text: String, masks: List<Pair<Regex, String>> = emptyList()): String {
        var out = text
        for ((pattern, replacement) in masks) {
            // Escaping the replacement means a $ or backslash in it is inserted literally rather
            // than read as a group reference.
            out = pattern.replace(out, Regex.escapeReplacement(replacement))
        }
        // Escapes are stripped before the masking passes. A token split by colour codes therefore
        // becomes one run that the later passes can match.
        out = ANSI.replace(out, "")
        out = UUID.replace(out, MASK)
        out = CODE.replace(out, MASK)
        // This pass has no word boundaries, so any run of 32 or more matching characters inside a
        // longer string is masked. <redacted> itself cannot match again because it contains < and
        // >.
        out = TOKEN.replace(out, MASK)
        return out
    }

    /**
     * Builds mask rules replacing each key of [nodes] with `<node:value>`, matched only where it is
     * not directly preceded or followed by a letter, digit or `.`.
     */
    fun nodeMasks(nodes: Map<String, String>): List<Pair<Regex, String>> =
        nodes.entries.map { (key, value) ->
            Regex("(?<![0-9A-Za-z.])${Regex.escape(key)}(?![0-9A-Za-z.])") to "<node:$value>"
        }
}
