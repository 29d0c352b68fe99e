/*
 * Stand-in for the tunnel engine library io.nekohasekai.libbox: it routes no traffic and opens no
 * TUN. Connection tracking events; the stand-in tracks no connections and never sends them.
 */
package io.nekohasekai.libbox;

/** Connection events (never sent by the stand-in). */
public final class ConnectionEvents {
    private ConnectionEvents() {
    }
}
