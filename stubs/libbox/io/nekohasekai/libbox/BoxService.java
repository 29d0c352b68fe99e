/*
 * Stand-in for the tunnel engine library io.nekohasekai.libbox: it routes no traffic and opens no
 * TUN (the descriptor it is handed stays unread). It reads the config it is given, refusing one
 * that is not JSON or has no outbounds, and answers command clients from it: the selector and
 * urltest outbounds as groups with their members and choice, delays that urlTest measures by
 * timing a TCP connect to each member's server:server_port (0 when it refuses or times out),
 * status messages without traffic counters, and its own log lines. One engine runs per process.
 */
package io.nekohasekai.libbox;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/** The engine made from one config. */
public final class BoxService {
    private static final int LEVEL_WARN = 3;
    private static final int LEVEL_INFO = 4;
    private static final int LEVEL_DEBUG = 5;
    /** A connect slower than this counts as a timeout. */
    private static final int TEST_TIMEOUT_MS = 4_000;
    /** Log lines kept for clients that connect later. */
    private static final int KEPT_LOG_LINES = 500;

    private static BoxService running;

    /** Outbounds by tag, in config order. */
    private final Map<String, JSONObject> outbounds = new LinkedHashMap<>();
    private final int tunFd;
    /** The config's inbounds; the stand-in opens none of them, it only names them in its log. */
    private final JSONArray inbounds;
    /** Last measured delay by outbound tag, in ms; 0 = did not answer. */
    private final Map<String, Integer> delays = new ConcurrentHashMap<>();
    private final List<LogEntry> logs = new ArrayList<>();
    private final List<CommandClient> clients = new CopyOnWriteArrayList<>();

    BoxService(String configContent, int tunFd) throws Exception {
        JSONObject config = new JSONObject(configContent);
        JSONArray list = config.optJSONArray("outbounds");
        if (list == null || list.length() == 0) throw new Exception("config has no outbounds");
        for (int i = 0; i < list.length(); i++) {
            JSONObject outbound = list.optJSONObject(i);
            if (outbound == null) continue;
            String tag = outbound.optString("tag", "");
            if (!tag.isEmpty()) outbounds.put(tag, outbound);
        }
        if (outbounds.isEmpty()) throw new Exception("config has no tagged outbounds");
        this.tunFd = tunFd;
        this.inbounds = config.optJSONArray("inbounds");
    }

    static synchronized BoxService running() {
        return running;
    }

    /** Makes this the running engine; fails while another one runs. */
    public void start() throws Exception {
        synchronized (BoxService.class) {
            if (running != null) throw new Exception("another engine is running");
            running = this;
        }
        int groups = 0;
        for (JSONObject outbound : outbounds.values()) {
            if (isGroup(outbound)) groups++;
        }
        log(LEVEL_INFO, "stand-in engine started: " + outbounds.size() + " outbounds, " + groups
            + " groups; TUN fd " + tunFd + " left unread, no traffic is routed");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject in = inbounds.optJSONObject(i);
            if (in == null) continue;
            String at = in.has("listen_port") ? " at " + in.optString("listen") + ":" + in.optInt("listen_port") : "";
            log(LEVEL_INFO, "inbound/" + in.optString("type") + "[" + in.optString("tag") + "]" + at + " not opened by the stand-in");
        }
    }

    /** Stops the engine and disconnects its clients. Safe to repeat. */
    public void close() {
        synchronized (BoxService.class) {
            if (running != this) return;
            running = null;
        }
        log(LEVEL_INFO, "stand-in engine stopped");
        for (CommandClient client : clients) client.engineClosed();
        clients.clear();
    }

    /** Registers a client and returns the log lines so far. */
    List<LogEntry> attach(CommandClient client) throws Exception {
        synchronized (logs) {
            if (running() != this) throw new Exception("engine not running");
            clients.add(client);
            return new ArrayList<>(logs);
        }
    }

    void detach(CommandClient client) {
        clients.remove(client);
    }

    StatusMessage status() {
        return new StatusMessage(false, 0, 0);
    }

    List<OutboundGroup> groups() {
        List<OutboundGroup> groups = new ArrayList<>();
        for (JSONObject outbound : outbounds.values()) {
            if (!isGroup(outbound)) continue;
            List<OutboundGroupItem> items = new ArrayList<>();
            for (String member : members(outbound)) items.add(new OutboundGroupItem(member, delay(member)));
            groups.add(new OutboundGroup(outbound.optString("tag"), selected(outbound), items));
        }
        return groups;
    }

    void urlTest(String tag) throws Exception {
        JSONObject target = outbounds.get(tag);
        if (target == null) throw new Exception("outbound not found: " + tag);
        List<String> tested = isGroup(target) ? members(target) : Collections.singletonList(tag);
        // Members are measured side by side, so a group takes about as long as its slowest member.
        List<Thread> threads = new ArrayList<>();
        for (String member : tested) {
            Thread thread = new Thread(() -> measure(member), "libbox-urltest");
            thread.setDaemon(true);
            thread.start();
            threads.add(thread);
        }
        for (Thread thread : threads) thread.join();
        List<OutboundGroup> groups = groups();
        for (CommandClient client : clients) client.sendGroups(groups);
    }

    private void measure(String tag) {
        InetSocketAddress server = server(tag);
        if (server == null) {
            delays.put(tag, 0);
            log(LEVEL_WARN, "urltest " + tag + ": no server to test");
            return;
        }
        long started = System.nanoTime();
        try (Socket socket = new Socket()) {
            socket.connect(server, TEST_TIMEOUT_MS);
            // A connect under a millisecond still counts as an answer.
            int ms = (int) Math.max(1, (System.nanoTime() - started) / 1_000_000);
            delays.put(tag, ms);
            log(LEVEL_DEBUG, "urltest " + tag + ": " + ms + " ms");
        } catch (Exception e) {
            delays.put(tag, 0);
            log(LEVEL_WARN, "urltest " + tag + ": timeout (" + e.getMessage() + ")");
        }
    }

    /** The server behind {@code tag}; a group stands for its selected member. */
    private InetSocketAddress server(String tag) {
        JSONObject outbound = outbounds.get(tag);
        if (outbound == null) return null;
        if (isGroup(outbound)) return server(selected(outbound));
        String host = outbound.optString("server", "");
        int port = outbound.optInt("server_port", 0);
        if (host.isEmpty() || port <= 0 || port > 65_535) return null;
        return new InetSocketAddress(host, port);
    }

    private int delay(String tag) {
        Integer ms = delays.get(tag);
        return ms == null ? 0 : ms;
    }

    /**
     * A selector's choice is its {@code default} member, else its first; a urltest group's is its
     * fastest answering member, else its first.
     */
    private String selected(JSONObject group) {
        List<String> members = members(group);
        if (members.isEmpty()) return "";
        if ("selector".equals(group.optString("type"))) {
            String preferred = group.optString("default", "");
            return members.contains(preferred) ? preferred : members.get(0);
        }
        String fastest = members.get(0);
        int best = 0;
        for (String member : members) {
            int ms = delay(member);
            if (ms > 0 && (best == 0 || ms < best)) {
                best = ms;
                fastest = member;
            }
        }
        return fastest;
    }

    private static boolean isGroup(JSONObject outbound) {
        String type = outbound.optString("type");
        return "selector".equals(type) || "urltest".equals(type);
    }

    private static List<String> members(JSONObject group) {
        List<String> members = new ArrayList<>();
        JSONArray list = group.optJSONArray("outbounds");
        if (list == null) return members;
        for (int i = 0; i < list.length(); i++) {
            String member = list.optString(i, "");
            if (!member.isEmpty()) members.add(member);
        }
        return members;
    }

    private void log(int level, String message) {
        List<LogEntry> line = Collections.singletonList(new LogEntry(level, message));
        // The line and the clients it goes to are taken together, so a client that attaches now
        // gets it once: in its snapshot or from here. Sending happens outside the lock.
        List<CommandClient> receivers;
        synchronized (logs) {
            logs.add(line.get(0));
            if (logs.size() > KEPT_LOG_LINES) logs.remove(0);
            receivers = new ArrayList<>(clients);
        }
        for (CommandClient client : receivers) client.sendLogs(line);
    }
}
