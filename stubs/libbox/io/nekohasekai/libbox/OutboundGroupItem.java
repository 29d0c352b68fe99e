/*
 * Stand-in for the tunnel engine library io.nekohasekai.libbox: it routes no traffic and opens no
 * TUN. One member of an outbound group with its last measured delay.
 */
package io.nekohasekai.libbox;

/** A group member. */
public final class OutboundGroupItem {
    private final String tag;
    private final int urlTestDelay;

    OutboundGroupItem(String tag, int urlTestDelay) {
        this.tag = tag;
        this.urlTestDelay = urlTestDelay;
    }

    public String getTag() {
        return tag;
    }

    /** Milliseconds of the last test; 0 when untested or the member did not answer. */
    public int getURLTestDelay() {
        return urlTestDelay;
    }
}
