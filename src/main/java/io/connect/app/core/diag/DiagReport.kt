/*
 * Parses an engine config with MiniJson into a one-line summary and an exact host-to-tag map. A
 * blank, malformed or non-object input gives a fixed placeholder or an empty map instead of an
 * error. Missing or non-string fields render as "-" through text.
 */
package io.connect.app.core.diag

import io.connect.app.core.JsonValue
import io.connect.app.core.MiniJson

/**
 * Summaries of a finished engine config for diagnostics.
 *
 * The config is rendered as a short summary (never raw), and node addresses are exposed only
 * as the exact-host → tag table that drives [Scrubber.nodeMasks].
 */
object DiagReport {

    /** A one-line summary of a finished engine config. */
    fun configSummary(configJson: String?): String {
        if (configJson.isNullOrBlank()) return "config: none"
        val root = runCatching { MiniJson.parse(configJson) }.getOrNull() as? JsonValue.Obj
            ?: return "config: unreadable"
        // Non-object outbound entries are skipped; two outbounds render as "a:x, b:y".
        val outbounds = ((root.entries["outbounds"] as? JsonValue.Arr)?.items ?: emptyList())
            .filterIsInstance<JsonValue.Obj>()
            .joinToString(", ") { "${it.text("tag")}:${it.text("type")}" }
        val route = root.entries["route"] as? JsonValue.Obj
        // The rule count is 0 when route or rules is missing or is not an array.
        val ruleCount = ((route?.entries?.get("rules") as? JsonValue.Arr)?.items?.size) ?: 0
        return "config: outbounds=[$outbounds] route.final=${route?.text("final") ?: "-"} " +
            "route.rules=$ruleCount dns=${root.entries.containsKey("dns")}"
    }

    /**
     * Exact outbound server hosts → outbound tags from the finished config. Feeds
     * [Scrubber.nodeMasks].
     */
    fun nodeAddresses(configJson: String?): Map<String, String> {
        // A null, unparsable or non-object config yields an empty map, so no hosts get masked.
        val root = configJson?.let { runCatching { MiniJson.parse(it) }.getOrNull() }
            as? JsonValue.Obj ?: return emptyMap()
        return ((root.entries["outbounds"] as? JsonValue.Arr)?.items ?: emptyList())
            .filterIsInstance<JsonValue.Obj>()
            .mapNotNull { obj -> (obj.entries["server"] as? JsonValue.Str)?.value?.let { it to obj.text("tag") } }
            .toMap()
    }

    private fun JsonValue.Obj.text(key: String): String = (entries[key] as? JsonValue.Str)?.value ?: "-"
}
