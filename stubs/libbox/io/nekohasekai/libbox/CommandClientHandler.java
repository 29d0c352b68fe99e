/*
 * Stand-in for the tunnel engine library io.nekohasekai.libbox: it routes no traffic and opens no
 * TUN. The callbacks a command client makes, on its own thread, in the order they were produced.
 */
package io.nekohasekai.libbox;

/** Receives what a connected {@link CommandClient} subscribed to. */
public interface CommandClientHandler {
    void connected();

    /** The engine went away; no callback follows. */
    void disconnected(String message);

    void clearLogs();

    void writeLogs(LogIterator messageList);

    void setDefaultLogLevel(int level);

    void writeStatus(StatusMessage message);

    void writeGroups(OutboundGroupIterator message);

    void initializeClashMode(StringIterator modeList, String currentMode);

    void updateClashMode(String newMode);

    void writeConnectionEvents(ConnectionEvents events);
}
