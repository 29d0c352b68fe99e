/*
 * Stand-in for the tunnel engine library io.nekohasekai.libbox: it routes no traffic and opens no
 * TUN. A status message; the stand-in moves no bytes, so it reports no traffic counters.
 */
package io.nekohasekai.libbox;

/** One status reading of the engine. */
public final class StatusMessage {
    private final boolean trafficAvailable;
    private final long uplinkTotal;
    private final long downlinkTotal;

    StatusMessage(boolean trafficAvailable, long uplinkTotal, long downlinkTotal) {
        this.trafficAvailable = trafficAvailable;
        this.uplinkTotal = uplinkTotal;
        this.downlinkTotal = downlinkTotal;
    }

    /** Whether the totals below are counted by the engine. */
    public boolean getTrafficAvailable() {
        return trafficAvailable;
    }

    public long getUplinkTotal() {
        return uplinkTotal;
    }

    public long getDownlinkTotal() {
        return downlinkTotal;
    }
}
