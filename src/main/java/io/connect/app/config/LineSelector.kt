/*
 * Reads and sets the line choice in a sing-box style config. The lines are the members of the
 * selector outbound tagged "proxy" (the group LineDelays reads as the backbone), and the chosen
 * line is that selector's "default". A config that cannot be read gives no lines and no choice
 * rather than an error.
 */
package io.connect.app.config

import io.connect.app.core.JsonValue
import io.connect.app.core.MiniJson

/**
 * The lines a config offers and which of them is selected. For example, with
 * `{"type":"selector","tag":"proxy","outbounds":["de","nl"],"default":"nl"}` the lines are de and
 * nl, and nl is selected.
 */
object LineSelector {

    /** Tag of the selector outbound holding the lines. */
    private const val PROXY_TAG = "proxy"

    /** One line. [auto] marks a urltest group, which picks its fastest member by itself. */
    data class Line(val tag: String, val auto: Boolean = false)

    /** The lines in the selector's order; empty when the config has no "proxy" selector. */
    fun lines(config: String): List<Line> {
        val outbounds = outbounds(config) ?: return emptyList()
        val types = outbounds.associate { it.text("tag") to it.text("type") }
        return memberTags(proxyOf(outbounds)).map { Line(it, auto = types[it] == "urltest") }
    }

    /** The selector's "default" when it names one of its lines; null when none is set. */
    fun selected(config: String): String? {
        val proxy = proxyOf(outbounds(config) ?: return null)
        return proxy?.text("default")?.takeIf { it in memberTags(proxy) }
    }

    /**
     * The config with [tag] as the selector's "default". Null when nothing changes: the config
     * has no such line, or [tag] is already the default.
     */
    fun select(config: String, tag: String): String? {
        val root = runCatching { MiniJson.parse(config) }.getOrNull() as? JsonValue.Obj ?: return null
        val outbounds = (root.entries["outbounds"] as? JsonValue.Arr)?.items ?: return null
        val proxy = proxyOf(outbounds.filterIsInstance<JsonValue.Obj>()) ?: return null
        if (tag !in memberTags(proxy) || proxy.text("default") == tag) return null
        // Only the selector's "default" changes; every other key keeps its value and position.
        val newProxy = JsonValue.Obj(LinkedHashMap(proxy.entries).apply { put("default", JsonValue.Str(tag)) })
        val entries = LinkedHashMap(root.entries)
        entries["outbounds"] = JsonValue.Arr(outbounds.map { if (it === proxy) newProxy else it })
        return MiniJson.serialize(JsonValue.Obj(entries))
    }

    private fun outbounds(config: String): List<JsonValue.Obj>? {
        val root = runCatching { MiniJson.parse(config) }.getOrNull() as? JsonValue.Obj ?: return null
        return ((root.entries["outbounds"] as? JsonValue.Arr)?.items ?: return null)
            .filterIsInstance<JsonValue.Obj>()
    }

    /** The first selector outbound tagged "proxy", if any. */
    private fun proxyOf(outbounds: List<JsonValue.Obj>): JsonValue.Obj? =
        outbounds.firstOrNull { it.text("tag") == PROXY_TAG && it.text("type") == "selector" }

    private fun memberTags(proxy: JsonValue.Obj?): List<String> =
        ((proxy?.entries?.get("outbounds") as? JsonValue.Arr)?.items ?: emptyList())
            .mapNotNull { (it as? JsonValue.Str)?.value }

    private fun JsonValue.Obj.text(key: String): String? = (entries[key] as? JsonValue.Str)?.value
}
