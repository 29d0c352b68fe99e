/*
 * Stand-in for the tunnel engine library io.nekohasekai.libbox: it routes no traffic and opens no
 * TUN. The members of one group, read once.
 */
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

/** Iterates {@link OutboundGroupItem}. */
public final class OutboundGroupItemIterator {
    private final Iterator<OutboundGroupItem> items;

    OutboundGroupItemIterator(List<OutboundGroupItem> items) {
        this.items = items.iterator();
    }

    public boolean hasNext() {
        return items.hasNext();
    }

    public OutboundGroupItem next() {
        return items.next();
    }
}
