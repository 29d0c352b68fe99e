/*
 * Stand-in for the tunnel engine library io.nekohasekai.libbox: it routes no traffic and opens no
 * TUN. Its entry points make an engine service from a config and command clients that attach to
 * the running engine.
 */
package io.nekohasekai.libbox;

/** Factory methods of the engine library. */
public final class Libbox {
    private Libbox() {
    }

    /**
     * Reads {@code configContent} for an engine that is handed the TUN descriptor {@code tunFd};
     * throws when the config is not JSON or has no outbounds.
     */
    public static BoxService newService(String configContent, int tunFd) throws Exception {
        return new BoxService(configContent, tunFd);
    }

    /** A client for the running engine's streams; nothing is exchanged before connect(). */
    public static CommandClient newCommandClient(CommandClientHandler handler, CommandClientOptions options) {
        return new CommandClient(handler, options);
    }
}
