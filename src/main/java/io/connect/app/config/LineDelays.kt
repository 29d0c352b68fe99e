/*
 * Turns group latency readings into a lookup keyed by line tag.
 */
package io.connect.app.config

/**
 * Builds the per-line latency map (lineTag → ms) from selector groups.
 *
 * For each line tag, the delay of the matching item in the "proxy" group is used
 * when positive; otherwise the delay of the selected item in the group named after
 * the line. Lines without a positive delay are left out.
 */
object LineDelays {

    fun from(groups: List<Group>, lineTags: List<String>): Map<String, Int> {
        // Only the first group tagged proxy is consulted.
        val backbone = groups.firstOrNull { it.tag == "proxy" }
        return lineTags.mapNotNull { tag ->
            val delay =
                backbone?.items?.firstOrNull { it.tag == tag }?.delayMs?.takeIf { it > 0 } // the line's item in the "proxy" group
                    ?: groups.firstOrNull { it.tag == tag } // the line's own selector group:
                        ?.let { g -> g.items.firstOrNull { it.tag == g.selected }?.delayMs } // its selected item
                        ?.takeIf { it > 0 }
            // For example, a proxy-group delay of 0 falls through to the line's own group, and if
            // that group's selected item reports 120, the entry becomes tag to 120; if neither
            // gives a positive delay, the tag is dropped.
            delay?.let { tag to it }
        }.toMap()
    }

    data class Item(val tag: String, val delayMs: Int)

    data class Group(val tag: String, val selected: String, val items: List<Item>)
}
