/*
 * Stand-in for the event platform's API: a small HTTP server on this machine, serving the sample
 * event of stubs/server/event.json. It keeps what the app sends and computes every answer from its
 * store and the request.
 */
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class EventServer {
    /** Columns of the store that are never sent to the app. */
    private static final Set<String> SECRET = new HashSet<>(java.util.Arrays.asList("password", "activationcode", "activated", "passwordreset", "suspended"));
    /** Tables of the registrants' own rows, which go only to them (conversation/get), not with the event. */
    private static final Set<String> PERSONAL = new HashSet<>(java.util.Arrays.asList("conversation", "conversationparticipant"));

    static {
        // who is connected to whom, where people are, and their private notes
        PERSONAL.addAll(java.util.Arrays.asList("contacts", "positions", "notes", "traveldetails"));
    }

    /** How near (in metres) the people nearby are. */
    private static final double NEARBY_METRES = 30;

    private final File dir;
    private final JsonObject tables;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /** The language of the event's data that each device (and event) was last sent: "deviceid/eventid". */
    private final Map<String, String> languages = new HashMap<>();
    /** The profile pictures received, by their name under images/. */
    private final Map<String, byte[]> pictures = new HashMap<>();
    /** The form submissions received, kept apart from the tables that the app is sent. */
    private final JsonArray submissions = new JsonArray();
    private HttpServer http;

    /** A server over the data in the folder (event.json and images/). */
    public EventServer(File dir) throws IOException {
        this.dir = dir;
        try (Reader r = Files.newBufferedReader(new File(dir, "event.json").toPath(), StandardCharsets.UTF_8)) {
            tables = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("tables");
        }
    }

    /** Starts on a free port of 127.0.0.1. */
    public EventServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            if (pictures.containsKey(path)) {
                send(ex, 200, "image/png", pictures.get(path));
                return;
            }
            if (path.startsWith("images/")) {
                File f = new File(dir, path);
                send(ex, f.isFile() ? 200 : 404, "image/png", f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0]);
                return;
            }
            if (path.startsWith("pages/")) {
                page(ex, path.substring("pages/".length()));
                return;
            }
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                p.putAll(params(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
            }
            JsonObject answer = answer(path, p);
            send(ex, 200, "application/json", new Gson().toJson(answer).replace("{server}", url()).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject answer(String endpoint, Map<String, String> p) {
        JsonObject event = find("events", "id", p.get("eventid"));
        if (event == null) {
            return error("404", "No such event");
        }
        JsonObject user = user(p);
        switch (endpoint) {
            case "getEvent":
                return getEvent(event, user, p);
            case "login":
                return login(p);
            case "password/reset":
                return resetPassword(user, p);
            case "account/activate":
                return activate(user, p);
            case "voting/polls":
                return polls(event, user, p);
            case "voting/questions":
                return questions(user, p);
            case "voting/vote":
                return vote(event, user, p);
            case "ratings/submit":
                return rate(event, user, p, false);
            case "ratings/review":
                return rate(event, user, p, true);
            case "ratings/detail":
                return ratingDetail(event, p);
            case "news/get":
                return news(str(event, "id"), p.get("type"));
            case "getRatings":
                return ratings(user, p);
            case "getReviews":
                return reviews(user, p);
            case "getFollowings":
                return followings(user, p);
            case "follow":
            case "unfollow":
                return follow(user, p, endpoint.equals("follow"));
            case "form/details":
                return formDetails(user, p);
            case "form/submit":
                return submitForm(user, p);
            case "conversation/get":
                return conversations(event, p.get("registrantid"));
            case "conversation/add":
                return addConversation(event, user, p);
            case "conversation/edit":
                return editConversation(event, user, p);
            case "registrant/searchChat":
                return searchChat(event, p.getOrDefault("search", ""));
            case "leads/sync":
                return syncLeads(user, p);
            case "leads/email":
                return mailLeads(user, p);
            case "checkin/checkin":
            case "checkin/checkout":
                return checkin(user, p, endpoint.equals("checkin/checkin"));
            case "scavengerhunt/collect":
            case "scavengerhunt/status":
                return collect(user, p);
            case "sync":
                return sync(p);
            case "sendConfbag":
                return sendConfbag(p);
            case "leaderboard/get":
                return leaderboard(event, user, p);
            case "leaderboard/user":
                return leaderboardUser(event, p);
            case "user/report":
                return reportUser(event, user, p);
            case "contacts/get":
                return contacts(event, user);
            case "contacts/accept":
                return acceptContact(event, user, p.getOrDefault("id", ""));
            case "contacts/remove":
                return removeContact(event, user, p.getOrDefault("id", ""));
            case "contacts/discover":
                return discover(event, user, false);
            case "contacts/nearby":
                return discover(event, user, true);
            case "networking/settings":
                return networkingSettings(user, p);
            case "notes/get":
            case "notes/save":
            case "notes/delete":
                return notes(endpoint, event, user, p);
            case "agenda/add":
            case "agenda/remove":
            case "session/register":
            case "session/unregister":
                return programme(endpoint, event, user, p);
            case "agenda/get":
                return sessionValues(event);
            case "meeting/respond":
                return meeting(user, p);
            case "attendees/get":
                return attendee(event, p.getOrDefault("attendeeid", ""));
            case "profile/get":
                return profile(event, p.get("registrantid"));
            case "profile/update":
                return updateProfile(event, user, p);
            case "interest/add":
            case "interest/delete":
            case "mood/update":
                return attendeeInfo(endpoint, event, p);
            case "traveldetail/get":
                return travelDetails(event, p.get("registrantid"));
            case "push/enable":
            case "push/disable":
                return push(event, p, endpoint.equals("push/enable"));
            default:
                return error("404", "No such endpoint: " + endpoint);
        }
    }

    /**
     * The signed-in registrant's personal programme (persprog): a session put on it ("agenda/add",
     * or "session/register" where the session requires registration) unless it is closed or full,
     * or taken off (answering the agenda id, if any, as the session to add next).
     */
    private JsonObject programme(String endpoint, JsonObject event, JsonObject user, Map<String, String> p) {
        if (user == null) {
            return error("401", "Not signed in");
        }
        JsonObject session = find("sessions", "id", p.getOrDefault("sessionid", ""));
        if (session == null || !str(session, "eventid").equals(str(event, "id"))) {
            return error("404", "No such session");
        }
        JsonObject mine = programmeRow(str(session, "id"), user);
        JsonObject data = new JsonObject();
        data.addProperty("id", str(session, "id"));
        if (endpoint.equals("agenda/add") || endpoint.equals("session/register")) {
            if (endpoint.equals("session/register") && !"1".equals(str(session, "registrationrequired"))) {
                return error("400", "This session needs no registration");
            }
            if ("1".equals(str(session, "isclosed"))) {
                return error("409", "This session is closed");
            }
            if (mine == null && isFull(session)) {
                return error("409", "This session has reached its maximum capacity");
            }
            if (mine == null) {
                mine = new JsonObject();
                mine.addProperty("sessionid", str(session, "id"));
                mine.addProperty("attendeeid", str(user, "id"));
                mine.addProperty("eventid", str(event, "id"));
                storeTable("persprog").add(mine);
            }
            data.addProperty("ismyagenda", "1");
        } else {
            storeTable("persprog").remove(mine);
            data.addProperty("ismyagenda", "0");
            if (p.containsKey("agendaid")) {
                data.addProperty("sessionIdToAdd", p.get("agendaid"));
            }
        }
        return ok(data);
    }

    private JsonObject programmeRow(String sessionId, JsonObject user) {
        for (JsonElement e : storeTable("persprog")) {
            if (str(e.getAsJsonObject(), "sessionid").equals(sessionId) && str(e.getAsJsonObject(), "attendeeid").equals(str(user, "id"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A session is full when its maximumcapacity (0: none) is taken by the programmes it is on. */
    private boolean isFull(JsonObject session) {
        int taken = 0;
        for (JsonElement e : storeTable("persprog")) {
            taken += str(e.getAsJsonObject(), "sessionid").equals(str(session, "id")) ? 1 : 0;
        }
        int capacity = str(session, "maximumcapacity").isEmpty() ? 0 : Integer.parseInt(str(session, "maximumcapacity"));
        return capacity > 0 && taken >= capacity;
    }

    /** Whether each of the event's sessions is full. */
    private JsonObject sessionValues(JsonObject event) {
        JsonArray sessions = new JsonArray();
        for (JsonElement e : storeTable("sessions")) {
            if (str(e.getAsJsonObject(), "eventid").equals(str(event, "id"))) {
                JsonObject s = new JsonObject();
                s.addProperty("id", str(e.getAsJsonObject(), "id"));
                s.addProperty("isfull", isFull(e.getAsJsonObject()) ? "1" : "0");
                sessions.add(s);
            }
        }
        JsonObject data = new JsonObject();
        data.add("sessions", sessions);
        return ok(data);
    }

    /** The invited registrant's answer to a meeting (a session): confirmed or declined, once. */
    private JsonObject meeting(JsonObject user, Map<String, String> p) {
        JsonObject invitation = user == null ? null : programmeRow(p.getOrDefault("sessionid", ""), user);
        if (invitation == null) {
            return error("404", "No such invitation");
        }
        if (!"awaiting response".equals(str(invitation, "meetingstatus"))) {
            return error("409", "This invitation has been answered");
        }
        invitation.addProperty("meetingstatus", "1".equals(p.get("accept")) ? "confirmed" : "declined");
        return ok(invitation.deepCopy());
    }

    /** The signed-in registrant of the request's event, from its token; null when there is none. */
    private JsonObject user(Map<String, String> p) {
        JsonObject r = sessions.get(p.get("token"));
        return r != null && str(r, "eventid").equals(p.get("eventid")) && !"1".equals(str(r, "isdeleted")) ? r : null;
    }

    /**
     * The access status from the event's permissions and the user's account, with the event's data
     * unless the app's copy (its timestamp) is current or the user has no access.
     */
    private JsonObject getEvent(JsonObject event, JsonObject user, Map<String, String> p) {
        boolean isPrivate = "private".equals(str(event, "permissions"));
        String access;
        if ("1".equals(str(event, "suspended"))) {
            access = "Suspended";
        } else if (user == null) {
            access = !isPrivate ? "Continue" : p.containsKey("token") ? "NoAccess" : "LoginText";
        } else if ("0".equals(str(user, "activated"))) {
            access = "1".equals(str(user, "passwordreset")) ? "ACTIVATION_WITH_PASSWORD_RECOVERY" : "ACTIVATION";
        } else {
            access = "1".equals(str(user, "passwordreset")) ? "PASSWORD_RECOVERY" : "Continue";
        }
        JsonObject data = new JsonObject();
        data.addProperty("access", access);
        // a device's copy is current when it has the event's timestamp in the language it asks for, for the same registrant
        String copy = p.get("deviceid") + "/" + str(event, "id") + "/" + (user == null ? "" : str(user, "id"));
        boolean current = str(event, "timestamp").equals(p.get("timestamp")) && String.valueOf(p.get("lang")).equals(languages.get(copy));
        if (!access.equals("NoAccess") && !access.equals("Suspended") && !current) {
            languages.put(copy, String.valueOf(p.get("lang")));
            data.add("tables", eventTables(event, p.get("lang")));
            // favourites go only to their owner (the sample's, which have none, to everyone)
            JsonArray personal = new JsonArray();
            for (JsonElement e : data.getAsJsonObject("tables").getAsJsonArray("personal")) {
                JsonObject row = e.getAsJsonObject();
                if (str(row, "email").isEmpty() && str(row, "deviceid").isEmpty() || owns(row, user == null ? "" : str(user, "email"), p.getOrDefault("deviceid", ""))) {
                    personal.add(row);
                }
            }
            data.getAsJsonObject("tables").add("personal", personal);
            // the personal programme's rows go to those on the same sessions; a session tells whether it is full
            JsonArray programme = new JsonArray();
            for (JsonElement e : data.getAsJsonObject("tables").getAsJsonArray("persprog")) {
                if (user != null && programmeRow(str(e.getAsJsonObject(), "sessionid"), user) != null) {
                    programme.add(e);
                }
            }
            data.getAsJsonObject("tables").add("persprog", programme);
            for (JsonElement e : data.getAsJsonObject("tables").getAsJsonArray("sessions")) {
                e.getAsJsonObject().addProperty("isfull", isFull(e.getAsJsonObject()) ? "1" : "0");
            }
        }
        return ok(data);
    }

    /** Every table's rows of this event (or its app), the strings in the language asked for or else English. */
    private JsonObject eventTables(JsonObject event, String lang) {
        String eventId = str(event, "id");
        String appId = str(event, "appid");
        boolean hasLang = false;
        for (JsonElement e : tables.getAsJsonArray("strings")) {
            hasLang |= str(e.getAsJsonObject(), "language").equals(lang) && str(e.getAsJsonObject(), "eventid").equals(eventId);
        }
        String language = hasLang ? lang : "en";
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> t : tables.entrySet()) {
            if (PERSONAL.contains(t.getKey())) {
                continue;
            }
            JsonArray rows = new JsonArray();
            for (JsonElement e : t.getValue().getAsJsonArray()) {
                JsonObject row = e.getAsJsonObject();
                boolean mine = row.has("eventid") ? str(row, "eventid").equals(eventId) : !row.has("appid") || str(row, "appid").equals(appId);
                if (mine && (!t.getKey().equals("strings") || str(row, "language").equals(language))) {
                    rows.add(open(row));
                }
            }
            out.add(t.getKey(), rows);
        }
        return out;
    }

    private JsonObject login(Map<String, String> p) {
        for (JsonElement e : tables.getAsJsonArray("registrant")) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "eventid").equals(p.get("eventid")) && str(r, "email").equalsIgnoreCase(p.getOrDefault("email", ""))
                    && !str(r, "password").isEmpty() && str(r, "password").equals(p.get("password")) && !"1".equals(str(r, "isdeleted"))) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, r);
                JsonObject data = new JsonObject();
                data.addProperty("token", token);
                data.add("registrant", open(r));
                return ok(data);
            }
        }
        return error("401", "Wrong e-mail or password");
    }

    private JsonObject resetPassword(JsonObject user, Map<String, String> p) {
        if (user == null) {
            return error("401", "Not signed in");
        }
        if (p.getOrDefault("password", "").isEmpty()) {
            return error("400", "A password is required");
        }
        user.addProperty("password", p.get("password"));
        user.addProperty("passwordreset", "0");
        return ok(new JsonObject());
    }

    private JsonObject activate(JsonObject user, Map<String, String> p) {
        if (user == null) {
            return error("401", "Not signed in");
        }
        if (!str(user, "activationcode").equals(p.get("code"))) {
            return error("400", "Wrong activation code");
        }
        if ("1".equals(str(user, "passwordreset"))) {
            if (p.getOrDefault("password", "").isEmpty()) {
                return error("400", "A password is required");
            }
            user.addProperty("password", p.get("password"));
            user.addProperty("passwordreset", "0");
        }
        user.addProperty("activated", "1");
        return ok(new JsonObject());
    }

    /** The voter of a request: the signed-in registrant, else the device ("udid" or "deviceid"). */
    private static boolean isVoter(JsonObject row, JsonObject user, Map<String, String> p) {
        if (user != null) {
            return str(row, "registrantid").equals(str(user, "id"));
        }
        String device = p.getOrDefault("udid", p.getOrDefault("deviceid", ""));
        return str(row, "registrantid").isEmpty() && !device.isEmpty() && str(row, "deviceid").equals(device);
    }

    /** The rows of the table where the column has the value, in order_value order. */
    private JsonArray ordered(String table, String column, String value) {
        java.util.List<JsonObject> list = new java.util.ArrayList<>();
        for (JsonElement e : storeTable(table)) {
            if (str(e.getAsJsonObject(), column).equals(value)) {
                list.add(e.getAsJsonObject());
            }
        }
        list.sort(java.util.Comparator.comparingInt(r -> str(r, "order_value").isEmpty() ? 0 : Integer.parseInt(str(r, "order_value"))));
        JsonArray out = new JsonArray();
        list.forEach(out::add);
        return out;
    }

    private JsonArray storeTable(String name) {
        if (!tables.has(name)) {
            tables.add(name, new JsonArray());
        }
        return tables.getAsJsonArray(name);
    }

    /** The event's polls, each with its number of voters and the first five registrants who voted. */
    private JsonObject polls(JsonObject event, JsonObject user, Map<String, String> p) {
        JsonArray out = new JsonArray();
        for (JsonElement e : ordered("votingpolls", "eventid", str(event, "id"))) {
            JsonObject poll = open(e.getAsJsonObject());
            Set<String> voters = new java.util.LinkedHashSet<>();
            for (JsonElement v : ordered("votingpollvotes", "votingpollid", str(poll, "id"))) {
                JsonObject vote = v.getAsJsonObject();
                voters.add(str(vote, "registrantid").isEmpty() ? "device:" + str(vote, "deviceid") : str(vote, "registrantid"));
            }
            JsonArray participants = new JsonArray();
            for (String id : voters) {
                JsonObject r = find("registrant", "id", id);
                if (r != null && participants.size() < 5) {
                    JsonObject person = new JsonObject();
                    person.addProperty("firstname", str(r, "firstname"));
                    person.addProperty("name", str(r, "name"));
                    person.addProperty("imageurl", str(r, "imageurl"));
                    participants.add(person);
                }
            }
            poll.addProperty("participantcount", String.valueOf(voters.size()));
            poll.add("participants", participants);
            out.add(poll);
        }
        return ok(out);
    }

    /**
     * A poll's questions ("pollid" or "votingpollid") with their options: each option's share of the
     * question's stored votes ("40%", "12.5%"), the question's votes and whether the voter answered it.
     */
    private JsonObject questions(JsonObject user, Map<String, String> p) {
        String pollId = p.getOrDefault("pollid", p.getOrDefault("votingpollid", ""));
        JsonArray out = new JsonArray();
        for (JsonElement e : ordered("votingpollquestions", "votingpollid", pollId)) {
            JsonObject question = open(e.getAsJsonObject());
            JsonArray votes = ordered("votingpollvotes", "votingpollquestionid", str(question, "id"));
            boolean answered = false;
            for (JsonElement v : votes) {
                answered |= isVoter(v.getAsJsonObject(), user, p);
            }
            for (JsonElement o : question.getAsJsonArray("options")) {
                int count = 0;
                for (JsonElement v : votes) {
                    count += str(v.getAsJsonObject(), "votingpollquestionanswerid").equals(str(o.getAsJsonObject(), "id")) ? 1 : 0;
                }
                double share = votes.size() == 0 ? 0 : count * 100.0 / votes.size();
                o.getAsJsonObject().addProperty("percentage", share == Math.rint(share) ? (int) share + "%" : String.format(java.util.Locale.ROOT, "%.1f%%", share));
            }
            question.addProperty("votes", String.valueOf(votes.size()));
            question.addProperty("answered", answered ? "1" : "0");
            out.add(question);
        }
        return ok(out);
    }

    /** Stores the signed-in voter's answer to a question of an active poll, once. Errors are text keys. */
    private JsonObject vote(JsonObject event, JsonObject user, Map<String, String> p) {
        if (user == null) {
            return error("401", "voting_label_login_required");
        }
        JsonObject poll = find("votingpolls", "id", p.get("votingpollid"));
        JsonObject question = find("votingpollquestions", "id", p.get("votingpollquestionid"));
        if (poll == null || question == null || !str(poll, "eventid").equals(str(event, "id")) || !str(question, "votingpollid").equals(str(poll, "id"))) {
            return error("404", "voting_label_no_polls");
        }
        if ("0".equals(str(poll, "active"))) {
            return error("403", "voting_label_closed");
        }
        boolean known = false;
        for (JsonElement o : question.getAsJsonArray("options")) {
            known |= str(o.getAsJsonObject(), "id").equals(p.get("votingpollquestionanswerid"));
        }
        if (!known) {
            return error("400", "voting_error_select_option");
        }
        for (JsonElement v : ordered("votingpollvotes", "votingpollquestionid", str(question, "id"))) {
            if (isVoter(v.getAsJsonObject(), user, p)) {
                return error("409", "voting_error_already_voted");
            }
        }
        JsonObject vote = new JsonObject();
        vote.addProperty("eventid", str(event, "id"));
        vote.addProperty("votingpollid", str(poll, "id"));
        vote.addProperty("votingpollquestionid", str(question, "id"));
        vote.addProperty("votingpollquestionanswerid", p.get("votingpollquestionanswerid"));
        vote.addProperty("registrantid", str(user, "id"));
        vote.addProperty("deviceid", p.getOrDefault("udid", ""));
        storeTable("votingpollvotes").add(vote);
        return ok(new JsonObject());
    }

    /**
     * Stores the requester's rating and/or review of an item (type "1" a speaker, "2" a session; id)
     * where the event's settings allow them, pending when the event moderates that type. A second
     * rating or review is refused; again (a review sent after the first) updates the requester's own.
     */
    private JsonObject rate(JsonObject event, JsonObject user, Map<String, String> p, boolean again) {
        JsonObject settings = find("ratingsnreviewssettings", "eventid", str(event, "id"));
        String kind = "1".equals(p.get("type")) ? "speaker" : "session";
        Map<String, String> tableOf = new HashMap<>();
        tableOf.put("rating", "submittedratings");
        tableOf.put("review", "submittedreviews");
        Map<String, JsonObject> mine = new HashMap<>();
        for (String key : tableOf.keySet()) {
            boolean allowed = settings != null && "1".equals(str(settings, "allow" + kind + key + "s"));
            for (JsonElement e : storeTable(tableOf.get(key))) {
                JsonObject r = e.getAsJsonObject();
                if (str(r, "eventid").equals(str(event, "id")) && str(r, "type").equals(p.get("type")) && str(r, "itemid").equals(p.get("id")) && own(r, user, p)) {
                    mine.put(key, r);
                }
            }
            if (!again && !p.getOrDefault(key, "").isEmpty() && (!allowed || mine.containsKey(key))) {
                return allowed ? error("409", "rating_alert_message_already_rated") : error("403", "Not allowed");
            }
            if (!allowed || p.getOrDefault(key, "").isEmpty()) {
                tableOf.put(key, null);
            }
        }
        String status = settings != null && "1".equals(str(settings, kind + "moderation")) ? "pending" : "approved";
        for (Map.Entry<String, String> t : tableOf.entrySet()) {
            if (t.getValue() == null) {
                continue;
            }
            JsonObject row = mine.get(t.getKey());
            if (row == null) {
                row = new JsonObject();
                row.addProperty("eventid", str(event, "id"));
                row.addProperty("type", p.get("type"));
                row.addProperty("itemid", p.get("id"));
                row.addProperty("registrantid", user == null ? "" : str(user, "id"));
                row.addProperty("deviceid", p.getOrDefault("deviceid", ""));
                row.addProperty("anonymous", p.getOrDefault("anonymous", "0"));
                row.addProperty("status", status);
                storeTable(t.getValue()).add(row);
            }
            row.addProperty(t.getKey(), p.get(t.getKey()));
        }
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        return ok(data);
    }

    /** An item's approved ratings (average, number) and reviews, their authors unless anonymous. */
    private JsonObject ratingDetail(JsonObject event, Map<String, String> p) {
        double sum = 0;
        int count = 0;
        JsonArray reviews = new JsonArray();
        for (String table : new String[]{"submittedratings", "submittedreviews"}) {
            for (JsonElement e : storeTable(table)) {
                JsonObject r = e.getAsJsonObject();
                if (!str(r, "eventid").equals(str(event, "id")) || !str(r, "type").equals(p.get("type")) || !str(r, "itemid").equals(p.get("id"))
                        || !"approved".equals(str(r, "status"))) {
                    continue;
                }
                if (table.equals("submittedratings")) {
                    sum += Double.parseDouble(str(r, "rating"));
                    count++;
                } else {
                    JsonObject author = "1".equals(str(r, "anonymous")) ? null : find("registrant", "id", str(r, "registrantid"));
                    JsonObject review = new JsonObject();
                    review.addProperty("review", str(r, "review"));
                    review.addProperty("name", author == null ? "" : (str(author, "firstname") + " " + str(author, "name")).trim());
                    reviews.add(review);
                }
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("averagerating", String.format(java.util.Locale.ROOT, "%.1f", count == 0 ? 0 : sum / count));
        data.addProperty("numberofrates", String.valueOf(count));
        data.add("reviews", reviews);
        return ok(data);
    }

    /** The event's news items of the type asked for (1: news, 3: tweets). */
    private JsonObject news(String eventId, String type) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : tables.getAsJsonArray("news")) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "eventid").equals(eventId) && str(r, "type").equals(type)) {
                rows.add(open(r));
            }
        }
        return ok(rows);
    }

    /**
     * The event's web pages (folder pages/). "voting", "voting/votenow/<poll>" and
     * "voting/votingpollresults/<poll>" are the voting page for that poll and mode, with its title.
     */
    private void page(HttpExchange ex, String name) throws IOException {
        String[] voting = name.split("/");
        File f = new File(dir, "pages/" + (voting[0].equals("voting") ? "voting.html" : name));
        if (!f.isFile()) {
            send(ex, 404, "text/html", new byte[0]);
            return;
        }
        if (name.endsWith(".pdf")) {
            send(ex, 200, "application/pdf", Files.readAllBytes(f.toPath()));
            return;
        }
        String html = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{server}", url());
        if (voting[0].equals("voting")) {
            String poll = voting.length > 2 ? voting[2] : "";
            JsonObject row = find("votingpolls", "id", poll);
            html = html.replace("{mode}", voting.length > 2 ? voting[1] : "").replace("{pollid}", poll)
                    .replace("{title}", row != null ? str(row, "title") : "Live voting");
        }
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the stored rating or review row is the requester's: their registrant, or else their device. */
    private static boolean own(JsonObject row, JsonObject user, Map<String, String> p) {
        return user != null ? str(row, "registrantid").equals(str(user, "id")) : str(row, "deviceid").equals(p.get("deviceid"));
    }

    /** An item's ratings (type, id): their average and count, and the requester's own rating. */
    private JsonObject ratings(JsonObject user, Map<String, String> p) {
        int count = 0;
        double sum = 0;
        JsonObject mine = null;
        for (JsonElement e : tables.getAsJsonArray("submittedratings")) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "eventid").equals(p.get("eventid")) && str(r, "type").equals(p.get("type")) && str(r, "itemid").equals(p.get("id"))) {
                count++;
                sum += Double.parseDouble(str(r, "rating"));
                mine = own(r, user, p) ? r : mine;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("averagerating", count == 0 ? "0" : String.format(java.util.Locale.ROOT, "%.1f", sum / count));
        data.addProperty("numberofrates", String.valueOf(count));
        data.addProperty("ownrating", mine == null ? "" : str(mine, "rating"));
        data.addProperty("deviceid", mine == null ? "" : str(mine, "deviceid"));
        data.addProperty("ratingstatus", mine == null ? "" : str(mine, "status"));
        return ok(data);
    }

    /** An item's reviews (type, id): their count, and reviewid when the requester has reviewed it. */
    private JsonObject reviews(JsonObject user, Map<String, String> p) {
        int count = 0;
        JsonObject data = new JsonObject();
        for (JsonElement e : tables.getAsJsonArray("submittedreviews")) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "eventid").equals(p.get("eventid")) && str(r, "type").equals(p.get("type")) && str(r, "itemid").equals(p.get("id"))) {
                count++;
                if (own(r, user, p)) {
                    data.addProperty("reviewid", str(r, "itemid"));
                }
            }
        }
        data.addProperty("numberofreviews", String.valueOf(count));
        return ok(data);
    }

    /** The ids of the speakers that the signed-in registrant follows. */
    private JsonObject followings(JsonObject user, Map<String, String> p) {
        if (user == null) {
            return error("401", "Not signed in");
        }
        JsonArray speakers = new JsonArray();
        for (JsonElement e : tables.getAsJsonArray("followings")) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "eventid").equals(p.get("eventid")) && str(r, "registrantid").equals(str(user, "id")) && str(r, "itemtype").equals("speaker")) {
                speakers.add(str(r, "itemid"));
            }
        }
        JsonObject data = new JsonObject();
        data.add("speakers", speakers);
        return ok(data);
    }

    /** The signed-in registrant follows the item (type, id), or stops following it. */
    private JsonObject follow(JsonObject user, Map<String, String> p, boolean follow) {
        if (user == null) {
            return error("401", "Not signed in");
        }
        JsonArray rows = tables.getAsJsonArray("followings");
        for (int i = rows.size() - 1; i >= 0; i--) {
            JsonObject r = rows.get(i).getAsJsonObject();
            if (str(r, "eventid").equals(p.get("eventid")) && str(r, "registrantid").equals(str(user, "id"))
                    && str(r, "itemtype").equals(p.get("type")) && str(r, "itemid").equals(p.get("id"))) {
                rows.remove(i);
            }
        }
        if (follow) {
            JsonObject r = new JsonObject();
            r.addProperty("eventid", p.get("eventid"));
            r.addProperty("registrantid", str(user, "id"));
            r.addProperty("itemtype", p.get("type"));
            r.addProperty("itemid", p.get("id"));
            rows.add(r);
        }
        JsonObject data = new JsonObject();
        data.addProperty("following", follow ? "1" : "0");
        return ok(data);
    }

    /** The form submissions received: formid, eventid, registrantid ("" if anonymous), linkedobjectid, launcherid, answers. */
    public JsonArray submissions() {
        return submissions;
    }

    /** A table of the store (what the app has sent is kept there). */
    public JsonArray table(String name) {
        return storeTable(name);
    }

    /** The form of a launcher or of a linked object, and whether the user has already sent it. */
    private JsonObject formDetails(JsonObject user, Map<String, String> p) {
        JsonObject form;
        if (!p.getOrDefault("launcherid", "").isEmpty()) {
            form = find("forms", "launcherid", p.get("launcherid"));
        } else {
            JsonObject link = find("linkedobject", "id", p.getOrDefault("linkedobjectid", ""));
            form = link == null ? null : find("forms", "id", str(link, "destinationitemid"));
        }
        if (form == null || !str(form, "eventid").equals(p.get("eventid"))) {
            return error("404", "No such form");
        }
        JsonObject data = new JsonObject();
        data.add("form", open(form));
        data.addProperty("submitted", submitted(form, user, p.getOrDefault("linkedobjectid", "")));
        return ok(data);
    }

    /** Whether the user has sent the form (for the linked object) that allows one submission only. */
    private boolean submitted(JsonObject form, JsonObject user, String linkedObjectId) {
        if (user == null || "1".equals(str(form, "allowmultiplesubmissions"))) {
            return false;
        }
        for (JsonElement e : submissions) {
            JsonObject s = e.getAsJsonObject();
            if (str(s, "formid").equals(str(form, "id")) && str(s, "registrantid").equals(str(user, "id")) && str(s, "linkedobjectid").equals(linkedObjectId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps a submission: the answers ({formfieldid, value, optionid...}) must be fields of the
     * form; a signed-in user's second one is refused where the form allows one only; an anonymous
     * one where the form allows it, any other one from a signed-in user.
     */
    private JsonObject submitForm(JsonObject user, Map<String, String> p) {
        JsonObject form = find("forms", "id", p.getOrDefault("formid", ""));
        if (form == null || !str(form, "eventid").equals(p.get("eventid"))) {
            return error("404", "No such form");
        }
        boolean anonymous = "1".equals(p.get("anonymous"));
        if (anonymous && !"1".equals(str(form, "allowanonymoussubmissions"))) {
            return error("403", "Anonymous submissions are not allowed");
        }
        if (!anonymous && user == null) {
            return error("401", "Not signed in");
        }
        String linkedObjectId = p.getOrDefault("linkedobjectid", "");
        if (!anonymous && submitted(form, user, linkedObjectId)) {
            return error("409", "Already Submitted");
        }
        Set<String> fields = new HashSet<>();
        for (JsonElement screen : tables.getAsJsonArray("formscreens")) {
            if (str(screen.getAsJsonObject(), "formid").equals(str(form, "id"))) {
                for (JsonElement field : tables.getAsJsonArray("formfields")) {
                    if (str(field.getAsJsonObject(), "formscreenid").equals(str(screen.getAsJsonObject(), "id"))) {
                        fields.add(str(field.getAsJsonObject(), "id"));
                    }
                }
            }
        }
        JsonArray answers = JsonParser.parseString(p.getOrDefault("answers", "[]")).getAsJsonArray();
        for (JsonElement answer : answers) {
            if (!fields.contains(str(answer.getAsJsonObject(), "formfieldid"))) {
                return error("400", "No such field: " + str(answer.getAsJsonObject(), "formfieldid"));
            }
        }
        JsonObject submission = new JsonObject();
        submission.addProperty("formid", str(form, "id"));
        submission.addProperty("eventid", str(form, "eventid"));
        submission.addProperty("registrantid", anonymous ? "" : str(user, "id"));
        submission.addProperty("linkedobjectid", linkedObjectId);
        submission.addProperty("launcherid", p.getOrDefault("launcherid", ""));
        submission.add("answers", answers);
        submissions.add(submission);
        JsonObject data = new JsonObject();
        data.addProperty("id", String.valueOf(submissions.size()));
        return ok(data);
    }

    /**
     * The event's conversations that the registrant joined, each with its participants; an unnamed
     * one of two names the other participant (one_on_one_registrant_id).
     */
    private JsonObject conversations(JsonObject event, String registrantId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : tables.getAsJsonArray("conversation")) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, "eventid").equals(str(event, "id")) && participants(c).contains(registrantId)) {
                out.add(conversation(c, registrantId));
            }
        }
        return ok(out);
    }

    private JsonObject conversation(JsonObject c, String registrantId) {
        JsonObject out = c.deepCopy();
        JsonArray rows = new JsonArray();
        for (JsonElement e : tables.getAsJsonArray("conversationparticipant")) {
            if (str(e.getAsJsonObject(), "conversationid").equals(str(c, "id"))) {
                rows.add(e);
            }
        }
        out.add("conversationparticipant", rows);
        java.util.List<String> others = participants(c);
        others.remove(registrantId);
        if (str(c, "name").isEmpty() && others.size() == 1) {
            out.addProperty("one_on_one_registrant_id", others.get(0));
        }
        return out;
    }

    /** The ids of the registrants who joined the conversation. */
    private java.util.List<String> participants(JsonObject c) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (JsonElement e : tables.getAsJsonArray("conversationparticipant")) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "conversationid").equals(str(c, "id")) && str(r, "status").equals("joined")) {
                ids.add(str(r, "registrantid"));
            }
        }
        return ids;
    }

    /**
     * A new conversation of the user (signed in, or the "registrantid") with the "registrants"
     * ("[3,7]"), named by "name" (none: a conversation of two), on the "pubnubchannelid".
     */
    private JsonObject addConversation(JsonObject event, JsonObject user, Map<String, String> p) {
        String creator = user != null ? str(user, "id") : p.getOrDefault("registrantid", "");
        if (find("registrant", "id", creator) == null) {
            return error("401", "Not signed in");
        }
        int id = 0;
        for (JsonElement e : tables.getAsJsonArray("conversation")) {
            id = Math.max(id, Integer.parseInt(str(e.getAsJsonObject(), "id")));
        }
        JsonObject c = new JsonObject();
        c.addProperty("id", String.valueOf(id + 1));
        c.addProperty("eventid", str(event, "id"));
        if (!p.getOrDefault("name", "").isEmpty()) {
            c.addProperty("name", p.get("name"));
        }
        c.addProperty("pubnubchannelid", p.getOrDefault("pubnubchannelid", UUID.randomUUID().toString()));
        c.addProperty("fromorganizer", "0");
        tables.getAsJsonArray("conversation").add(c);
        java.util.List<String> ids = registrants(p.get("registrants"));
        ids.add(0, creator);
        setParticipants(c, ids);
        return ok(conversation(c, creator));
    }

    /** Renames the user's conversation "id" and makes the "registrants" its participants. */
    private JsonObject editConversation(JsonObject event, JsonObject user, Map<String, String> p) {
        if (user == null) {
            return error("401", "Not signed in");
        }
        JsonObject c = find("conversation", "id", p.get("id"));
        if (c == null || !str(c, "eventid").equals(str(event, "id")) || !participants(c).contains(str(user, "id"))) {
            return error("404", "No such conversation");
        }
        c.addProperty("name", p.getOrDefault("name", ""));
        setParticipants(c, registrants(p.get("registrants")));
        return ok(conversation(c, str(user, "id")));
    }

    private void setParticipants(JsonObject c, java.util.List<String> ids) {
        JsonArray rows = tables.getAsJsonArray("conversationparticipant");
        for (int i = rows.size() - 1; i >= 0; i--) {
            if (str(rows.get(i).getAsJsonObject(), "conversationid").equals(str(c, "id"))) {
                rows.remove(i);
            }
        }
        for (String id : new java.util.LinkedHashSet<>(ids)) {
            JsonObject r = new JsonObject();
            r.addProperty("conversationid", str(c, "id"));
            r.addProperty("registrantid", id);
            r.addProperty("eventid", str(c, "eventid"));
            r.addProperty("status", "joined");
            rows.add(r);
        }
    }

    /** The ids of a list as the app sends it: "[3,7]". */
    private static java.util.List<String> registrants(String list) {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (JsonElement e : JsonParser.parseString(list == null || list.isEmpty() ? "[]" : list).getAsJsonArray()) {
            ids.add(e.getAsString());
        }
        return ids;
    }

    /** The event's registrants open to chat whose name or company holds the text. */
    private JsonObject searchChat(JsonObject event, String text) {
        JsonArray out = new JsonArray();
        for (JsonElement e : tables.getAsJsonArray("registrant")) {
            JsonObject r = e.getAsJsonObject();
            String words = (str(r, "firstname") + " " + str(r, "name") + " " + str(r, "company")).toLowerCase();
            if (str(r, "eventid").equals(str(event, "id")) && str(r, "visibleinchat").equals("1") && !str(r, "isdeleted").equals("1")
                    && words.contains(text.toLowerCase())) {
                out.add(open(r));
            }
        }
        return ok(out);
    }

    /** The event's registrant with that scan code; null when there is none. */
    private JsonObject registrantByCode(String eventId, String code) {
        for (JsonElement e : tables.getAsJsonArray("registrant")) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "eventid").equals(eventId) && !str(r, "scancode").isEmpty() && str(r, "scancode").equals(code) && !"1".equals(str(r, "isdeleted"))) {
                return r;
            }
        }
        return null;
    }

    /**
     * Keeps the leads that the app sends (JSON array "leads") as the signed-in registrant's, each
     * with the registrant whose scan code it is ("0": none), and answers all of their leads.
     */
    private JsonObject syncLeads(JsonObject user, Map<String, String> p) {
        if (user == null) {
            return error("401", "Not signed in");
        }
        JsonArray rows = tables.getAsJsonArray("leads");
        for (JsonElement e : JsonParser.parseString(p.getOrDefault("leads", "[]")).getAsJsonArray()) {
            JsonObject lead = e.getAsJsonObject();
            JsonObject stored = find("leads", "guid", str(lead, "guid"));
            if (stored == null) {
                stored = new JsonObject();
                rows.add(stored);
            }
            for (String key : new String[]{"guid", "scannedcode", "extra", "deleted", "timestampcreated"}) {
                stored.addProperty(key, str(lead, key));
            }
            JsonObject registrant = registrantByCode(p.get("eventid"), str(lead, "scannedcode"));
            stored.addProperty("eventid", p.get("eventid"));
            stored.addProperty("userid", str(user, "id"));
            stored.addProperty("scannedregistrantid", registrant == null ? "0" : str(registrant, "id"));
            stored.addProperty("synced", "1");
        }
        JsonArray mine = new JsonArray();
        for (JsonElement e : rows) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "eventid").equals(p.get("eventid")) && str(r, "userid").equals(str(user, "id"))) {
                mine.add(open(r));
            }
        }
        JsonObject data = new JsonObject();
        data.add("leads", mine);
        return ok(data);
    }

    /** Mails the signed-in registrant's leads (not deleted) to the address: kept in sentmails. */
    private JsonObject mailLeads(JsonObject user, Map<String, String> p) {
        if (user == null) {
            return error("401", "Not signed in");
        }
        if (!p.getOrDefault("email", "").contains("@")) {
            return error("400", "An e-mail address is required");
        }
        int count = 0;
        for (JsonElement e : tables.getAsJsonArray("leads")) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "eventid").equals(p.get("eventid")) && str(r, "userid").equals(str(user, "id")) && !"1".equals(str(r, "deleted"))) {
                count++;
            }
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("eventid", p.get("eventid"));
        mail.addProperty("registrantid", str(user, "id"));
        mail.addProperty("email", p.get("email"));
        mail.addProperty("leads", String.valueOf(count));
        tables.getAsJsonArray("sentmails").add(mail);
        JsonObject data = new JsonObject();
        data.addProperty("sent", String.valueOf(count));
        return ok(data);
    }

    /**
     * Checks the registrant of the scan code in to (or out of) the event or one of its sessions
     * (scope, scopeid): only their own code, and only where the event's check-in settings allow
     * self-service for that scope.
     */
    private JsonObject checkin(JsonObject user, Map<String, String> p, boolean in) {
        if (user == null) {
            return error("401", "Not signed in");
        }
        String eventId = p.get("eventid");
        String scope = p.getOrDefault("scope", "");
        String scopeId = p.getOrDefault("scopeid", "");
        JsonObject registrant = registrantByCode(eventId, p.get("scancode"));
        if (registrant == null) {
            return error("400", "RESULT_INVALID_REGISTRANT");
        }
        JsonObject settings = find("checkinsettings", "eventid", eventId);
        String selfService = settings == null ? "" : str(settings, scope.equals("session") ? "selfservicesessioncheckin" : "selfserviceeventcheckin");
        JsonObject session = find("sessions", "id", scopeId);
        boolean inEvent = scope.equals("event") ? scopeId.equals(eventId) : scope.equals("session") && session != null && str(session, "eventid").equals(eventId);
        if (selfService.isEmpty() || selfService.equals("0") || !inEvent || !str(registrant, "id").equals(str(user, "id"))) {
            return error("403", "RESULT_ACCESS_DENIED");
        }
        JsonArray rows = tables.getAsJsonArray("checkins");
        for (int i = rows.size() - 1; i >= 0; i--) {
            JsonObject r = rows.get(i).getAsJsonObject();
            if (str(r, "scope").equals(scope) && str(r, "scopeid").equals(scopeId) && str(r, "scancode").equals(p.get("scancode"))) {
                rows.remove(i);
            }
        }
        if (in) {
            JsonObject r = new JsonObject();
            r.addProperty("eventid", eventId);
            r.addProperty("scope", scope);
            r.addProperty("scopeid", scopeId);
            r.addProperty("scancode", p.get("scancode"));
            rows.add(r);
        }
        JsonObject data = new JsonObject();
        data.addProperty("checkedin", in ? "1" : "0");
        return ok(data);
    }

    /**
     * The signed-in registrant collects the event's scavenger hunt item (itemid) and the items of
     * the comma list "items"; answers the ids of all the items they have collected.
     */
    private JsonObject collect(JsonObject user, Map<String, String> p) {
        if (user == null) {
            return error("401", "Not signed in");
        }
        JsonArray collected = tables.getAsJsonArray("scavengerhuntcollected");
        for (String id : (p.getOrDefault("itemid", "") + "," + p.getOrDefault("items", "")).split(",")) {
            boolean exists = false;
            boolean mine = false;
            for (JsonElement e : tables.getAsJsonArray("scavengerhuntitems")) {
                exists |= str(e.getAsJsonObject(), "id").equals(id) && str(e.getAsJsonObject(), "eventid").equals(p.get("eventid"));
            }
            for (JsonElement e : collected) {
                JsonObject r = e.getAsJsonObject();
                mine |= str(r, "itemid").equals(id) && str(r, "eventid").equals(p.get("eventid")) && str(r, "registrantid").equals(str(user, "id"));
            }
            if (exists && !mine) {
                JsonObject r = new JsonObject();
                r.addProperty("eventid", p.get("eventid"));
                r.addProperty("itemid", id);
                r.addProperty("registrantid", str(user, "id"));
                collected.add(r);
            }
        }
        JsonArray items = new JsonArray();
        for (JsonElement e : collected) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "eventid").equals(p.get("eventid")) && str(r, "registrantid").equals(str(user, "id"))) {
                items.add(str(r, "itemid"));
            }
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        return ok(data);
    }

    /** Whether the favourite belongs to the e-mail address or the device. */
    private static boolean owns(JsonObject row, String email, String device) {
        return !email.isEmpty() && str(row, "email").equalsIgnoreCase(email) || !device.isEmpty() && str(row, "deviceid").equals(device);
    }

    /**
     * Keeps the favourites that a device sends (JSON array "personal", each replacing the kept row
     * of its id) as the rows of the sender's e-mail address and device, and its removals (JSON
     * array "deletions", kept in syncdeletions); answers the favourites kept for them.
     */
    private JsonObject sync(Map<String, String> p) {
        String email = p.getOrDefault("email", "");
        String device = p.getOrDefault("deviceid", "");
        JsonArray rows = storeTable("personal");
        for (JsonElement e : JsonParser.parseString(p.getOrDefault("personal", "[]")).getAsJsonArray()) {
            JsonObject row = e.getAsJsonObject();
            JsonObject stored = find("personal", "id", str(row, "id"));
            if (stored == null) {
                stored = new JsonObject();
                rows.add(stored);
            }
            for (Map.Entry<String, JsonElement> column : row.entrySet()) {
                stored.add(column.getKey(), column.getValue());
            }
            stored.addProperty("eventid", p.get("eventid"));
            stored.addProperty("email", email);
            stored.addProperty("deviceid", device);
            stored.addProperty("synced", "1");
        }
        for (JsonElement e : JsonParser.parseString(p.getOrDefault("deletions", "[]")).getAsJsonArray()) {
            JsonObject removal = e.getAsJsonObject();
            removal.remove("rowid");
            removal.addProperty("email", email);
            removal.addProperty("deviceid", device);
            storeTable("syncdeletions").add(removal);
        }
        JsonArray mine = new JsonArray();
        for (JsonElement e : rows) {
            if (str(e.getAsJsonObject(), "eventid").equals(p.get("eventid")) && owns(e.getAsJsonObject(), email, device)) {
                mine.add(e);
            }
        }
        JsonObject data = new JsonObject();
        data.add("personal", mine);
        return ok(data);
    }

    /**
     * Mails the conference bag of the address (the favourites kept for it, not removed) with each
     * item's name: kept in sentmails.
     */
    private JsonObject sendConfbag(Map<String, String> p) {
        String email = p.getOrDefault("email", "");
        if (!email.contains("@")) {
            return error("400", "An e-mail address is required");
        }
        java.util.List<String> items = new java.util.ArrayList<>();
        for (JsonElement e : storeTable("personal")) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "eventid").equals(p.get("eventid")) && str(r, "type").equals("confbag") && !"1".equals(str(r, "deleted")) && str(r, "email").equalsIgnoreCase(email)) {
                JsonObject item = tables.has(str(r, "table_value")) ? find(str(r, "table_value"), "id", str(r, "tableid")) : null;
                items.add(item == null ? str(r, "extra") : (str(item, "firstname") + " " + str(item, "name")).trim());
            }
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("eventid", p.get("eventid"));
        mail.addProperty("email", email);
        mail.addProperty("lang", p.getOrDefault("lang", ""));
        mail.addProperty("confbag", String.join(", ", items));
        storeTable("sentmails").add(mail);
        JsonObject data = new JsonObject();
        data.addProperty("sent", String.valueOf(items.size()));
        return ok(data);
    }

    /**
     * The event's leaderboard from the stored scores (table leaderboard), highest first (Position
     * from 1): the first three, then the 25 ranks after offset. A negative offset gives the page
     * around the signed-in user's rank (or the top); a page past the last rank is empty.
     */
    private JsonObject leaderboard(JsonObject event, JsonObject user, Map<String, String> p) {
        java.util.List<JsonObject> ranked = new java.util.ArrayList<>();
        for (JsonElement e : storeTable("leaderboard")) {
            JsonObject score = e.getAsJsonObject();
            JsonObject r = find("registrant", "id", str(score, "registrantid"));
            if (str(score, "eventid").equals(str(event, "id")) && r != null && !"1".equals(str(r, "isdeleted"))) {
                ranked.add(score);
            }
        }
        ranked.sort(java.util.Comparator.comparingInt((JsonObject s) -> -Integer.parseInt(str(s, "points"))).thenComparing(s -> str(s, "registrantid")));
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        if (offset < 0) {
            offset = 3;
            for (int i = 0; user != null && i < ranked.size(); i++) {
                if (str(ranked.get(i), "registrantid").equals(str(user, "id"))) {
                    offset = Math.max(3, i + 1 - 12);
                }
            }
        }
        JsonArray out = new JsonArray();
        for (int i = 0; i < ranked.size() && (offset < ranked.size() || offset <= 3); i++) {
            if (i < 3 || i >= offset && i < offset + 25) {
                JsonObject r = find("registrant", "id", str(ranked.get(i), "registrantid"));
                JsonObject row = new JsonObject();
                row.addProperty("Position", String.valueOf(i + 1));
                row.addProperty("RegistrantId", str(r, "id"));
                row.addProperty("ImageUrl", str(r, "imageurl"));
                row.addProperty("FirstName", str(r, "firstname"));
                row.addProperty("Name", str(r, "name"));
                row.addProperty("Points", str(ranked.get(i), "points"));
                out.add(row);
            }
        }
        return ok(out);
    }

    /** A registrant of the event as the leaderboard shows them: the public columns that are set. */
    private JsonObject leaderboardUser(JsonObject event, Map<String, String> p) {
        JsonObject r = find("registrant", "id", p.getOrDefault("id", ""));
        if (r == null || !str(r, "eventid").equals(str(event, "id")) || "1".equals(str(r, "isdeleted"))) {
            return error("404", "No such user");
        }
        JsonObject out = new JsonObject();
        for (String key : new String[]{"id", "firstname", "name", "imageurl", "function", "company", "country"}) {
            if (!str(r, key).isEmpty()) {
                out.addProperty(key, str(r, key));
            }
        }
        return ok(out);
    }

    /** Keeps a report of a registrant of the event (reason, source module, reporter): in reportedusers. */
    private JsonObject reportUser(JsonObject event, JsonObject user, Map<String, String> p) {
        JsonObject reported = find("registrant", "id", p.getOrDefault("reporteduserid", ""));
        if (reported == null || !str(reported, "eventid").equals(str(event, "id"))) {
            return error("404", "No such user");
        }
        JsonObject report = new JsonObject();
        report.addProperty("eventid", str(event, "id"));
        report.addProperty("reporteduserid", str(reported, "id"));
        report.addProperty("reporterid", user == null ? "" : str(user, "id"));
        report.addProperty("deviceid", p.getOrDefault("deviceid", ""));
        report.addProperty("reason", p.getOrDefault("reason", ""));
        report.addProperty("source", p.getOrDefault("source", ""));
        storeTable("reportedusers").add(report);
        return ok(new JsonObject());
    }

    /**
     * The user's contacts (accepted, either way) and the contact requests sent to them (status
     * "pending"), each person with the date of the contact.
     */
    private JsonObject contacts(JsonObject event, JsonObject user) {
        if (user == null) {
            return error("401", "Not signed in");
        }
        JsonArray contacts = new JsonArray();
        JsonArray requests = new JsonArray();
        for (JsonElement e : storeTable("contacts")) {
            JsonObject c = e.getAsJsonObject();
            boolean sent = str(c, "registrantid").equals(str(user, "id"));
            boolean received = str(c, "contactid").equals(str(user, "id"));
            JsonObject other = find("registrant", "id", str(c, sent ? "contactid" : "registrantid"));
            if (!str(c, "eventid").equals(str(event, "id")) || !(sent || received) || other == null || "1".equals(str(other, "isdeleted"))) {
                continue;
            }
            JsonObject person = person(other, user);
            person.addProperty("date", str(c, "date"));
            if ("accepted".equals(str(c, "status"))) {
                contacts.add(person);
            } else if (received) {
                person.addProperty("status", "pending");
                requests.add(person);
            }
        }
        JsonObject data = new JsonObject();
        data.add("contacts", contacts);
        data.add("requests", requests);
        return ok(data);
    }

    /** The registrant's row for a list of people: with their interests and their distance (metres) from the user. */
    private JsonObject person(JsonObject r, JsonObject user) {
        JsonObject out = open(r);
        out.addProperty("interests", String.join(",", names("interests", str(r, "id"))));
        Double distance = distance(user, r);
        if (distance != null) {
            out.addProperty("distance", String.valueOf(Math.round(distance)));
        }
        return out;
    }

    /** The names of the registrant's rows of the table (interests) that are not deleted. */
    private java.util.List<String> names(String table, String registrantId) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (JsonElement e : storeTable(table)) {
            JsonObject r = e.getAsJsonObject();
            if (str(r, "registrantid").equals(registrantId) && !"1".equals(str(r, "isdeleted"))) {
                names.add(str(r, "name"));
            }
        }
        return names;
    }

    /** The distance in metres between two registrants' positions (x, y in metres); null when one is unknown. */
    private Double distance(JsonObject a, JsonObject b) {
        JsonObject pa = find("positions", "registrantid", str(a, "id"));
        JsonObject pb = find("positions", "registrantid", str(b, "id"));
        if (pa == null || pb == null) {
            return null;
        }
        return Math.hypot(Double.parseDouble(str(pa, "x")) - Double.parseDouble(str(pb, "x")), Double.parseDouble(str(pa, "y")) - Double.parseDouble(str(pb, "y")));
    }

    /** The contact request of the registrant to the user becomes a contact, dated today. */
    private JsonObject acceptContact(JsonObject event, JsonObject user, String id) {
        if (user == null) {
            return error("401", "Not signed in");
        }
        for (JsonElement e : storeTable("contacts")) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, "eventid").equals(str(event, "id")) && str(c, "registrantid").equals(id) && str(c, "contactid").equals(str(user, "id"))
                    && "pending".equals(str(c, "status"))) {
                c.addProperty("status", "accepted");
                c.addProperty("date", java.time.LocalDate.now().toString());
                return ok(new JsonObject());
            }
        }
        return error("404", "No such request");
    }

    /** The contact (or the request) between the user and the registrant goes. */
    private JsonObject removeContact(JsonObject event, JsonObject user, String id) {
        if (user == null) {
            return error("401", "Not signed in");
        }
        JsonArray rows = storeTable("contacts");
        boolean removed = false;
        for (int i = rows.size() - 1; i >= 0; i--) {
            JsonObject c = rows.get(i).getAsJsonObject();
            String me = str(user, "id");
            if (str(c, "eventid").equals(str(event, "id")) && (str(c, "registrantid").equals(me) && str(c, "contactid").equals(id)
                    || str(c, "registrantid").equals(id) && str(c, "contactid").equals(me))) {
                rows.remove(i);
                removed = true;
            }
        }
        return removed ? ok(new JsonObject()) : error("404", "No such contact");
    }

    /**
     * The event's discoverable registrants for a discoverable user: to discover, those not yet in
     * touch with the user (no contact or request either way), most shared interests first ("match");
     * nearby, those within NEARBY_METRES of the user, nearest first.
     */
    private JsonObject discover(JsonObject event, JsonObject user, boolean nearby) {
        if (user == null) {
            return error("401", "Not signed in");
        }
        if ("0".equals(str(user, "discoverable"))) {
            return error("403", "networking_label_settings_not_discoverable");
        }
        if (nearby && find("positions", "registrantid", str(user, "id")) == null) {
            return error("404", "networking_error_enable_location");
        }
        Set<String> inTouch = new HashSet<>();
        for (JsonElement e : storeTable("contacts")) {
            JsonObject c = e.getAsJsonObject();
            if (str(c, "registrantid").equals(str(user, "id"))) {
                inTouch.add(str(c, "contactid"));
            } else if (str(c, "contactid").equals(str(user, "id"))) {
                inTouch.add(str(c, "registrantid"));
            }
        }
        java.util.List<String> mine = names("interests", str(user, "id"));
        java.util.List<JsonObject> people = new java.util.ArrayList<>();
        for (JsonElement e : tables.getAsJsonArray("registrant")) {
            JsonObject r = e.getAsJsonObject();
            Double distance = distance(user, r);
            if (!str(r, "eventid").equals(str(event, "id")) || str(r, "id").equals(str(user, "id")) || "1".equals(str(r, "isdeleted"))
                    || "0".equals(str(r, "discoverable")) || (nearby ? distance == null || distance > NEARBY_METRES : inTouch.contains(str(r, "id")))) {
                continue;
            }
            JsonObject person = person(r, user);
            java.util.List<String> shared = names("interests", str(r, "id"));
            shared.retainAll(mine);
            person.addProperty("match", String.valueOf(shared.size()));
            people.add(person);
        }
        people.sort(nearby ? java.util.Comparator.comparingDouble(r -> Double.parseDouble(str(r, "distance")))
                : java.util.Comparator.comparingInt(r -> -Integer.parseInt(str(r, "match"))));
        JsonArray out = new JsonArray();
        people.forEach(out::add);
        JsonObject data = new JsonObject();
        data.add("contacts", out);
        return ok(data);
    }

    /** The user's networking settings ("discoverable", "showinterests": "1" or "0"), those sent kept. */
    private JsonObject networkingSettings(JsonObject user, Map<String, String> p) {
        if (user == null) {
            return error("401", "Not signed in");
        }
        JsonObject data = new JsonObject();
        for (String key : new String[]{"discoverable", "showinterests"}) {
            if (p.containsKey(key)) {
                user.addProperty(key, "1".equals(p.get(key)) ? "1" : "0");
            }
            data.addProperty(key, "0".equals(str(user, key)) ? "0" : "1");
        }
        return ok(data);
    }

    /**
     * The user's private notes of the event: all of them (get), one written or rewritten by its
     * "guid" with its "text", "itemtype" and "itemid" (save; a new one gets an id), or one removed
     * (delete).
     */
    private JsonObject notes(String endpoint, JsonObject event, JsonObject user, Map<String, String> p) {
        if (user == null) {
            return error("401", "Not signed in");
        }
        JsonArray rows = storeTable("notes");
        JsonArray mine = new JsonArray();
        JsonObject note = null;
        int id = 0;
        for (JsonElement e : rows) {
            JsonObject n = e.getAsJsonObject();
            id = Math.max(id, Integer.parseInt(str(n, "id")));
            if (str(n, "eventid").equals(str(event, "id")) && str(n, "registrantid").equals(str(user, "id"))) {
                mine.add(n);
                note = str(n, "guid").equals(p.get("guid")) ? n : note;
            }
        }
        switch (endpoint) {
            case "notes/save":
                if (p.getOrDefault("guid", "").isEmpty() || p.getOrDefault("text", "").isEmpty()) {
                    return error("400", "A note needs a guid and a text");
                }
                if (note == null) {
                    note = new JsonObject();
                    note.addProperty("id", String.valueOf(id + 1));
                    note.addProperty("guid", p.get("guid"));
                    note.addProperty("eventid", str(event, "id"));
                    note.addProperty("registrantid", str(user, "id"));
                    rows.add(note);
                }
                note.addProperty("itemtype", p.getOrDefault("itemtype", ""));
                note.addProperty("itemid", p.getOrDefault("itemid", ""));
                note.addProperty("text", p.get("text"));
                return ok(note);
            case "notes/delete":
                if (note == null) {
                    return error("404", "No such note");
                }
                rows.remove(note);
                return ok(new JsonObject());
            default:
                return ok(mine);
        }
    }

    /** The event's attendee of that id, else its registrant (not deleted), as data.attendees[]: the public columns. */
    private JsonObject attendee(JsonObject event, String id) {
        for (String table : new String[]{"attendees", "registrant"}) {
            for (JsonElement e : tables.getAsJsonArray(table)) {
                JsonObject r = e.getAsJsonObject();
                if (str(r, "id").equals(id) && str(r, "eventid").equals(str(event, "id")) && !"1".equals(str(r, "isdeleted"))) {
                    JsonArray rows = new JsonArray();
                    rows.add(open(r));
                    JsonObject data = new JsonObject();
                    data.add("attendees", rows);
                    return ok(data);
                }
            }
        }
        return error("404", "No such attendee");
    }

    /** The event's registrant of that id, with their interests and mood; null when there is none. */
    private JsonObject profile(JsonObject event, String registrantId) {
        JsonObject r = find("registrant", "id", registrantId);
        if (r == null || !str(r, "eventid").equals(str(event, "id")) || "1".equals(str(r, "isdeleted"))) {
            return error("404", "No such registrant");
        }
        JsonObject data = open(r);
        for (String table : new String[]{"interests", "mood"}) {
            JsonArray rows = new JsonArray();
            for (JsonElement e : storeTable(table)) {
                if (str(e.getAsJsonObject(), "registrantid").equals(registrantId)) {
                    rows.add(e);
                }
            }
            data.add(table, rows);
        }
        return ok(data);
    }

    /**
     * The user's own profile changed: the fields sent, a first and last name required; a picture
     * sent (Base64) is kept and served under images/, its address becoming the profile's.
     */
    private JsonObject updateProfile(JsonObject event, JsonObject user, Map<String, String> p) {
        if (user == null || !str(user, "id").equals(p.get("id"))) {
            return error("401", "Not signed in");
        }
        if (p.getOrDefault("firstname", "").trim().isEmpty() || p.getOrDefault("name", "").trim().isEmpty()) {
            return error("400", "A first and last name are required");
        }
        for (String key : new String[]{"firstname", "name", "company", "function", "email", "phonenr", "description", "country", "imageurl"}) {
            user.addProperty(key, p.getOrDefault(key, ""));
        }
        if (p.containsKey("image")) {
            String name = "images/profile-" + str(user, "id") + "-" + (pictures.size() + 1) + ".png";
            pictures.put(name, java.util.Base64.getDecoder().decode(p.get("image")));
            user.addProperty("imageurl", "{server}" + name);
        }
        return profile(event, str(user, "id"));
    }

    /**
     * A registrant's interest added (its name; one they have is refused) or removed (by id, kept
     * as deleted), or their mood set.
     */
    private JsonObject attendeeInfo(String endpoint, JsonObject event, Map<String, String> p) {
        String registrantId = p.getOrDefault("registrantid", "");
        JsonObject r = find("registrant", "id", registrantId);
        if (r == null || !str(r, "eventid").equals(str(event, "id"))) {
            return error("404", "No such registrant");
        }
        String table = endpoint.equals("mood/update") ? "mood" : "interests";
        String name = endpoint.equals("mood/update") ? p.getOrDefault("mood", "") : p.getOrDefault("interest", "");
        JsonObject row = null;
        int id = 0;
        for (JsonElement e : storeTable(table)) {
            JsonObject o = e.getAsJsonObject();
            id = Math.max(id, Integer.parseInt(str(o, "id")));
            boolean mine = str(o, "registrantid").equals(registrantId) && !"1".equals(str(o, "isdeleted"));
            if (mine && (table.equals("mood") || str(o, "id").equals(p.get("interestid")) || str(o, "name").equalsIgnoreCase(name))) {
                row = o;
            }
        }
        if (endpoint.equals("interest/delete")) {
            if (row == null || !str(row, "id").equals(p.get("interestid"))) {
                return error("404", "No such interest");
            }
            row.addProperty("isdeleted", "1");
            return ok(row);
        }
        if (name.trim().isEmpty() || row != null && table.equals("interests")) {
            return error("400", name.trim().isEmpty() ? "Nothing to save" : "You already have the interest " + name);
        }
        if (row == null) {
            row = new JsonObject();
            row.addProperty("id", String.valueOf(id + 1));
            row.addProperty("eventid", str(event, "id"));
            row.addProperty("registrantid", registrantId);
            row.addProperty("isdeleted", "0");
            storeTable(table).add(row);
        }
        row.addProperty("name", name.trim());
        return ok(row);
    }

    /** A registrant's travel details of the event (hotels, flights, other). */
    private JsonObject travelDetails(JsonObject event, String registrantId) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : storeTable("traveldetails")) {
            JsonObject o = e.getAsJsonObject();
            if (str(o, "eventid").equals(str(event, "id")) && str(o, "registrantid").equals(registrantId)) {
                rows.add(o);
            }
        }
        return ok(rows);
    }

    /**
     * Push for a device's token (by its id; a token the server doesn't know is kept) turned on or
     * off; the answer gives the token's id and whether push is off.
     */
    private JsonObject push(JsonObject event, Map<String, String> p, boolean enable) {
        if (p.getOrDefault("id", "").isEmpty() || p.getOrDefault("deviceid", "").isEmpty()) {
            return error("400", "A token and a device are required");
        }
        JsonObject token = find("pushtoken", "id", p.get("id"));
        if (token == null) {
            token = new JsonObject();
            token.addProperty("id", p.get("id"));
            token.addProperty("eventid", str(event, "id"));
            storeTable("pushtoken").add(token);
        }
        token.addProperty("deviceid", p.get("deviceid"));
        token.addProperty("enabled", enable ? "1" : "0");
        JsonObject data = new JsonObject();
        data.addProperty("id", str(token, "id"));
        data.addProperty("isdisabled", enable ? 0 : 1);
        return ok(data);
    }

    private JsonObject find(String table, String column, String value) {
        for (JsonElement e : tables.getAsJsonArray(table)) {
            if (str(e.getAsJsonObject(), column).equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The row without its secret columns. */
    private static JsonObject open(JsonObject row) {
        JsonObject copy = row.deepCopy();
        for (String s : SECRET) {
            copy.remove(s);
        }
        return copy;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "200");
        o.add("data", data);
        return o;
    }

    private static JsonObject error(String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("error", message);
        return o;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> p = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return p;
        }
        for (String pair : query.split("&")) {
            int i = pair.indexOf('=');
            String name = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            p.put(name, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
