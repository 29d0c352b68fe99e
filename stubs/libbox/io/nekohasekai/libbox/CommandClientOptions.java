/*
 * Stand-in for the tunnel engine library io.nekohasekai.libbox: it routes no traffic and opens no
 * TUN. Which streams a command client subscribes to: 0 logs, 1 status, 2 outbound groups.
 */
package io.nekohasekai.libbox;

import java.util.HashSet;
import java.util.Set;

/** Subscriptions of one command client and the period of its status stream. */
public final class CommandClientOptions {
    static final int COMMAND_LOG = 0;
    static final int COMMAND_STATUS = 1;
    static final int COMMAND_GROUP = 2;

    private final Set<Integer> commands = new HashSet<>();
    /** Nanoseconds between status messages; 0 or less sends one status only. */
    private long statusInterval;

    public void addCommand(int command) {
        commands.add(command);
    }

    boolean has(int command) {
        return commands.contains(command);
    }

    public long getStatusInterval() {
        return statusInterval;
    }

    public void setStatusInterval(long statusInterval) {
        this.statusInterval = statusInterval;
    }
}
