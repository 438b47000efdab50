/*
 * Stand-in for PubNub's service, as the PubNub SDK (pubnub-gson 4.x) that the app's chat uses calls
 * it: a small HTTP server on this machine for publish, subscribe (a long poll with timetokens),
 * history, push channel registration, leave and time. It keeps the messages of each channel (the
 * sample ones from channels.json first) and hands new ones to the subscribers of their channel.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PubNubServer {
    /** How long a subscribe waits for a message before it answers none. */
    private static final long POLL_MS = 20000;

    /** A stored message: its timetoken (100 ns units since 1970), its publisher and its content. */
    private static class Entry {
        final long timetoken;
        final String publisher;
        final JsonElement message;

        Entry(long timetoken, String publisher, JsonElement message) {
            this.timetoken = timetoken;
            this.publisher = publisher;
            this.message = message;
        }
    }

    private final Map<String, List<Entry>> channels = new HashMap<>();
    private final Map<String, Set<String>> pushChannels = new HashMap<>();
    private long lastTimetoken;
    private boolean stopped;
    private HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    /**
     * A server with the sample messages of the folder's channels.json ({"channels": {channel:
     * [message...]}}), each stamped with its messageTimestamp (seconds).
     */
    public PubNubServer(File dir) throws IOException {
        try (Reader r = Files.newBufferedReader(new File(dir, "channels.json").toPath(), StandardCharsets.UTF_8)) {
            JsonObject sample = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("channels");
            for (Map.Entry<String, JsonElement> channel : sample.entrySet()) {
                for (JsonElement message : channel.getValue().getAsJsonArray()) {
                    long timetoken = Math.max(lastTimetoken + 1, message.getAsJsonObject().get("messageTimestamp").getAsLong() * 10_000_000L);
                    lastTimetoken = timetoken;
                    store(channel.getKey(), new Entry(timetoken, "sample", message));
                }
            }
        }
    }

    /** Starts on a free port of 127.0.0.1. */
    public PubNubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(threads);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
        http.stop(0);
        threads.shutdownNow();
    }

    /** The address for the SDK's origin setting: host:port. */
    public String origin() {
        return "127.0.0.1:" + http.getAddress().getPort();
    }

    /** The messages of the channel, oldest first. */
    public synchronized List<JsonElement> history(String channel) {
        List<JsonElement> out = new ArrayList<>();
        for (Entry e : channels.getOrDefault(channel, new ArrayList<>())) {
            out.add(e.message);
        }
        return out;
    }

    /** The channels whose messages are pushed to the device. */
    public synchronized Set<String> pushChannels(String device) {
        return new TreeSet<>(pushChannels.getOrDefault(device, new TreeSet<>()));
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            String[] p = ex.getRequestURI().getRawPath().substring(1).split("/");
            Map<String, String> q = params(ex.getRequestURI().getRawQuery());
            if (p[0].equals("time")) {
                answer = array(timetoken());
            } else if (p[0].equals("publish") && p.length == 7) {
                answer = publish(decode(p[4]), JsonParser.parseString(decode(p[6])), q.get("uuid"));
            } else if (p.length > 3 && p[1].equals("subscribe")) {
                answer = subscribe(Arrays.asList(decode(p[3]).split(",")), Long.parseLong(q.getOrDefault("tt", "0")), p[2]);
            } else if (p.length > 5 && p[1].equals("history")) {
                answer = history(decode(p[5]), q);
            } else if (p.length > 5 && p[1].equals("push")) {
                answer = push(decode(p[5]), q, p.length > 6 && p[6].equals("remove"));
            } else if (p.length > 1 && p[1].equals("presence")) {
                // Presence is only acknowledged here: no occupancy is kept and no join or leave
                // events reach subscribers, unlike PubNub.
                JsonObject o = new JsonObject();
                o.addProperty("status", 200);
                o.addProperty("message", "OK");
                o.addProperty("service", "Presence");
                o.addProperty("action", p[p.length - 1]);
                answer = o;
            } else {
                status = 404;
                answer = array("Not found");
            }
        } catch (RuntimeException | InterruptedException e) {
            status = 400;
            answer = array(String.valueOf(e));
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        try (OutputStream out = ex.getResponseBody()) {
            ex.sendResponseHeaders(status, body.length);
            out.write(body);
        } catch (IOException e) {
            // the client left (a subscribe that it replaced)
        }
    }

    /** Stores the message, wakes the subscribers and answers [1, "Sent", timetoken]. */
    private synchronized JsonArray publish(String channel, JsonElement message, String publisher) {
        Entry e = new Entry(timetoken(), publisher, message);
        // Every message is kept for history with no limit or expiry, whereas PubNub stores
        // messages only with Storage enabled and for its set retention.
        store(channel, e);
        notifyAll();
        return array(1, "Sent", String.valueOf(e.timetoken));
    }

    /**
     * With timetoken 0, the current timetoken and no messages; else the messages of the channels
     * after the timetoken, waiting for one up to POLL_MS, with the timetoken to ask from next.
     */
    private synchronized JsonObject subscribe(List<String> names, long since, String subKey) throws InterruptedException {
        long until = System.currentTimeMillis() + POLL_MS;
        List<Entry> found = new ArrayList<>();
        List<String> foundChannels = new ArrayList<>();
        long next = since == 0 ? Math.max(lastTimetoken, System.currentTimeMillis() * 10_000L) : since;
        // PubNub holds an idle subscribe open for minutes; this one answers after POLL_MS with no
        // messages.
        while (since != 0 && !stopped) {
            for (String name : names) {
                for (Entry e : channels.getOrDefault(name, new ArrayList<>())) {
                    if (e.timetoken > since) {
                        found.add(e);
                        foundChannels.add(name);
                    }
                }
            }
            long left = until - System.currentTimeMillis();
            if (!found.isEmpty() || left <= 0) {
                break;
            }
            wait(left);
        }
        JsonArray messages = new JsonArray();
        for (int i = 0; i < found.size(); i++) {
            Entry e = found.get(i);
            next = Math.max(next, e.timetoken);
            JsonObject m = new JsonObject();
            m.addProperty("a", "1");
            m.addProperty("f", 0);
            m.addProperty("i", e.publisher);
            m.add("p", timetoken(e.timetoken));
            m.addProperty("k", subKey);
            m.addProperty("c", foundChannels.get(i));
            m.add("d", e.message);
            messages.add(m);
        }
        JsonObject answer = new JsonObject();
        answer.add("t", timetoken(next));
        answer.add("m", messages);
        return answer;
    }

    /**
     * The channel's messages after "start" (reverse=true: oldest first) or before it (newest ones),
     * up to "end", at most "count" (100): [[message...], first timetoken, last timetoken].
     */
    private synchronized JsonArray history(String channel, Map<String, String> q) {
        boolean reverse = "true".equals(q.get("reverse"));
        Long start = q.containsKey("start") ? Long.valueOf(q.get("start")) : null;
        Long end = q.containsKey("end") ? Long.valueOf(q.get("end")) : null;
        int count = Integer.parseInt(q.getOrDefault("count", "100"));
        List<Entry> range = new ArrayList<>();
        for (Entry e : channels.getOrDefault(channel, new ArrayList<>())) {
            if ((start == null || (reverse ? e.timetoken > start : e.timetoken < start))
                    && (end == null || (reverse ? e.timetoken <= end : e.timetoken >= end))) {
                range.add(e);
            }
        }
        range = reverse ? range.subList(0, Math.min(count, range.size())) : range.subList(Math.max(0, range.size() - count), range.size());
        JsonArray messages = new JsonArray();
        for (Entry e : range) {
            if ("true".equals(q.get("include_token"))) {
                JsonObject item = new JsonObject();
                item.add("message", e.message);
                item.addProperty("timetoken", e.timetoken);
                messages.add(item);
            } else {
                messages.add(e.message);
            }
        }
        JsonArray answer = new JsonArray();
        answer.add(messages);
        answer.add(range.isEmpty() ? 0 : range.get(0).timetoken);
        answer.add(range.isEmpty() ? 0 : range.get(range.size() - 1).timetoken);
        return answer;
    }

    /** Adds ("add") or removes ("remove", or all with path /remove) the device's push channels. */
    private synchronized JsonArray push(String device, Map<String, String> q, boolean removeAll) {
        // Registrations are kept per device only and the push type in the request is ignored,
        // while PubNub keeps them per push type.
        Set<String> set = pushChannels.computeIfAbsent(device, d -> new TreeSet<>());
        if (removeAll) {
            set.clear();
        }
        if (q.containsKey("add")) {
            set.addAll(Arrays.asList(q.get("add").split(",")));
        }
        if (q.containsKey("remove")) {
            set.removeAll(Arrays.asList(q.get("remove").split(",")));
        }
        return array(1, "Modified Channels");
    }

    private void store(String channel, Entry e) {
        channels.computeIfAbsent(channel, c -> new ArrayList<>()).add(e);
    }

    private synchronized long timetoken() {
        lastTimetoken = Math.max(lastTimetoken + 1, System.currentTimeMillis() * 10_000L);
        return lastTimetoken;
    }

    private static JsonObject timetoken(long t) {
        JsonObject o = new JsonObject();
        o.addProperty("t", String.valueOf(t));
        // The region is always 1 here, while PubNub gives the region that served the request.
        o.addProperty("r", 1);
        return o;
    }

    private static JsonArray array(Object... values) {
        return new Gson().toJsonTree(values).getAsJsonArray();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                p.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }
        return p;
    }
}
