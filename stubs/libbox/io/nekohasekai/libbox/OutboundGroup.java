/*
 * Stand-in for the tunnel engine library io.nekohasekai.libbox: it routes no traffic and opens no
 * TUN. A selector or urltest outbound of the config, with its members and current choice.
 */
package io.nekohasekai.libbox;

import java.util.List;

/** One outbound group. */
public final class OutboundGroup {
    private final String tag;
    private final String selected;
    private final List<OutboundGroupItem> items;

    OutboundGroup(String tag, String selected, List<OutboundGroupItem> items) {
        this.tag = tag;
        this.selected = selected;
        this.items = items;
    }

    public String getTag() {
        return tag;
    }

    /** The member in use; empty when the group has none. */
    public String getSelected() {
        return selected;
    }

    public OutboundGroupItemIterator getItems() {
        return new OutboundGroupItemIterator(items);
    }
}
