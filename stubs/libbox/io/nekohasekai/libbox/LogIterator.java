/*
 * Stand-in for the tunnel engine library io.nekohasekai.libbox: it routes no traffic and opens no
 * TUN. One batch of log lines, read once.
 */
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

/** Iterates a batch of {@link LogEntry}. */
public final class LogIterator {
    private final Iterator<LogEntry> entries;

    LogIterator(List<LogEntry> entries) {
        this.entries = entries.iterator();
    }

    public boolean hasNext() {
        return entries.hasNext();
    }

    public LogEntry next() {
        return entries.next();
    }
}
