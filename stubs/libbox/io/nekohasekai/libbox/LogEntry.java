/*
 * Stand-in for the tunnel engine library io.nekohasekai.libbox: it routes no traffic and opens no
 * TUN. One engine log line; lower levels are more severe (2 error, 3 warn, 4 info, 5 debug).
 */
package io.nekohasekai.libbox;

/** A log line with its level. */
public final class LogEntry {
    private final int level;
    private final String message;

    LogEntry(int level, String message) {
        this.level = level;
        this.message = message;
    }

    public int getLevel() {
        return level;
    }

    public String getMessage() {
        return message;
    }
}
