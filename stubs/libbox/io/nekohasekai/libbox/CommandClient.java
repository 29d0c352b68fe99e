/*
 * Stand-in for the tunnel engine library io.nekohasekai.libbox: it routes no traffic and opens no
 * TUN. A command client attaches to the engine running in this process; connect() fails while
 * none runs. Its handler gets connected(), then the streams it subscribed to: the engine's log
 * lines so far and each new one, a status message every statusInterval, and the outbound groups
 * at once and after every urlTest. Callbacks run one at a time on the client's own thread.
 */
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** A client of the running engine's command streams. */
public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    /** Set while connected. */
    private BoxService engine;
    private ScheduledExecutorService callbacks;

    CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    /** Attaches to the running engine; throws when no engine runs. A second call does nothing. */
    public synchronized void connect() throws Exception {
        if (engine != null) return;
        BoxService running = BoxService.running();
        if (running == null) throw new Exception("engine not running");
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "libbox-command-client");
            t.setDaemon(true);
            return t;
        });
        // Attaching hands back the log lines so far, so none is lost or sent twice.
        List<LogEntry> past = running.attach(this);
        engine = running;
        callbacks = executor;
        executor.execute(handler::connected);
        if (options.has(CommandClientOptions.COMMAND_LOG) && !past.isEmpty()) {
            executor.execute(() -> handler.writeLogs(new LogIterator(past)));
        }
        if (options.has(CommandClientOptions.COMMAND_STATUS)) {
            Runnable status = () -> handler.writeStatus(running.status());
            long interval = options.getStatusInterval();
            if (interval > 0) {
                executor.scheduleAtFixedRate(status, 0, interval, TimeUnit.NANOSECONDS);
            } else {
                executor.execute(status);
            }
        }
        if (options.has(CommandClientOptions.COMMAND_GROUP)) {
            List<OutboundGroup> groups = running.groups();
            executor.execute(() -> handler.writeGroups(new OutboundGroupIterator(groups)));
        }
    }

    /** Detaches; no callback follows. Safe to repeat. */
    public synchronized void disconnect() {
        if (engine == null) return;
        engine.detach(this);
        callbacks.shutdownNow();
        engine = null;
        callbacks = null;
    }

    /**
     * Measures the delays of group {@code groupTag}'s members, or of the one outbound so named,
     * and returns once they are known; subscribers get the groups afterwards.
     */
    public void urlTest(String groupTag) throws Exception {
        BoxService attached;
        synchronized (this) {
            attached = engine;
        }
        if (attached == null) throw new Exception("not connected");
        attached.urlTest(groupTag);
    }

    synchronized void sendLogs(List<LogEntry> entries) {
        if (callbacks == null || !options.has(CommandClientOptions.COMMAND_LOG)) return;
        List<LogEntry> batch = new ArrayList<>(entries);
        callbacks.execute(() -> handler.writeLogs(new LogIterator(batch)));
    }

    synchronized void sendGroups(List<OutboundGroup> groups) {
        if (callbacks == null || !options.has(CommandClientOptions.COMMAND_GROUP)) return;
        callbacks.execute(() -> handler.writeGroups(new OutboundGroupIterator(groups)));
    }

    /** The engine closed: the handler hears disconnected() last. */
    synchronized void engineClosed() {
        if (callbacks == null) return;
        callbacks.execute(() -> handler.disconnected("engine stopped"));
        callbacks.shutdown();
        engine = null;
        callbacks = null;
    }
}
