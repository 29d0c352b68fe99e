/*
 * Stand-in for the tunnel engine library io.nekohasekai.libbox: it routes no traffic and opens no
 * TUN. One snapshot of the outbound groups, read once.
 */
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

/** Iterates {@link OutboundGroup}. */
public final class OutboundGroupIterator {
    private final Iterator<OutboundGroup> groups;

    OutboundGroupIterator(List<OutboundGroup> groups) {
        this.groups = groups.iterator();
    }

    public boolean hasNext() {
        return groups.hasNext();
    }

    public OutboundGroup next() {
        return groups.next();
    }
}
