/*
 * Stand-in for the tunnel engine library io.nekohasekai.libbox: it routes no traffic and opens no
 * TUN. The list of routing modes; the stand-in has no modes and never sends one.
 */
package io.nekohasekai.libbox;

/** Routing mode names (never sent by the stand-in). */
public final class StringIterator {
    private StringIterator() {
    }
}
