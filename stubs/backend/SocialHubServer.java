package backend;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the socialHub and strangerChat Cloud Endpoints backends: an HTTP server on the
 * loopback interface over an in-memory user store. It serves
 * {@code /<prefix>/_ah/api/socialHub/v1/<method>} and {@code /<prefix>/_ah/api/strangerChat/v1/sendMsgWithFB}
 * (which pairs two users who asked and sends each the other's message);
 * the path's 2-character prefix is the server that the app's prefix list names for it, and the
 * prefix of the users registered there. Pushes go out through the Messaging stand-in.
 * It writes the users lists and profiles that the app reads, through the Realtime Database
 * stand-in, in the database that the list's "firebase" entry names: a new user's record to
 * {@code newf} and {@code nearbyf/country/<country>}, the caller of pushToTrending to
 * {@code trendingf}, each also to its variant for the gender that the app sends ({@code …ff},
 * {@code …fm}), a user once in a list (a second push moves him to the top); and
 * {@code profileids/<prefix + id>}, kept current by updateProfileInfo. The picture that it keeps
 * as the user's (uploadPicture's while he has none, setProfilePicture's) becomes the {@code url} of
 * his records in the lists.
 * Settings (system properties): socialhub.prefixes ("aw,vv": served prefixes, the first one
 * registers users), socialhub.fbPrefixes (prefixes whose ids are Facebook ids), socialhub.country,
 * socialhub.city, socialhub.xmpp (XMPP server, "localhost"), socialhub.firebase (the database URL
 * that the list's "firebase" entry gives), socialhub.pageSize,
 * socialhub.prosodyConfig (a prosody config file: a new user's XMPP account, prefix + id, is then
 * created on that server with prosodyctl).
 * A user's id is the number alone, as the app reads it; its XMPP local part (and the username that
 * searches give) is the prefix of the server that registered it, then the id.
 * It also serves the settings screen's data-deletion request, {@code /requestuserdata?uid=&fid=},
 * at {@link #dataRoot()}: 200 when uid is a user and fid, if sent, its Firebase uid, else 404.
 */
public class SocialHubServer {
    static final class User {
        String id, prefix, packageName, firebaseId, regId, name, location, picture, country, xmppPassword, fbId;
        Integer appType;
        /** His record in each list, by the list's path. */
        final Map<String, DatabaseReference> records = new HashMap<>();
    }

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<String> reported = new ArrayList<>();
    /** The strangerChat request of the user waiting for a match, or null. */
    private Req waiting;
    /** Ids start at a random number, so that a new server does not hand out the XMPP accounts of an earlier one. */
    private int lastId = 1000 + random.nextInt(1_000_000_000);

    private SocialHubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a server on a free loopback port. */
    public static SocialHubServer start() throws IOException {
        return new SocialHubServer();
    }

    public void stop() {
        http.stop(0);
    }

    /** The users reported so far, each as prefix + id. */
    public synchronized List<String> reported() {
        return new ArrayList<>(reported);
    }

    /** The root URL (ending in "/") of the user data requests. */
    public String dataRoot() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The root URL (ending in "_ah/api/") of the server for the given prefix. */
    public String root(String prefix) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + prefix + "/_ah/api/";
    }

    private static String setting(String name, String def) {
        return System.getProperty("socialhub." + name, def);
    }

    private void handle(HttpExchange ex) throws IOException {
        String[] path = ex.getRequestURI().getPath().split("/");
        JsonObject in;
        boolean gzip = "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"));
        try (InputStreamReader r = new InputStreamReader(gzip ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody(), StandardCharsets.UTF_8)) {
            in = gson.fromJson(r, JsonObject.class);
        }
        Object out;
        synchronized (this) {
            out = path.length == 2 && "requestuserdata".equals(path[1]) ? requestUserData(ex.getRequestURI().getQuery())
                    : path.length == 7 && "POST".equals(ex.getRequestMethod()) && in != null
                    ? answer(path[1], path[6], new Req(in)) : 404;
        }
        int code = out == null ? 204 : out instanceof Integer ? (Integer) out : 200;
        byte[] body = (code == 200 ? gson.toJson(out) : "{}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, code == 204 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) {
            if (code != 204) o.write(body);
        }
    }

    /** A user's data-deletion request: accepted for a known user, nothing is kept. */
    private Object requestUserData(String query) {
        Map<String, String> q = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            q.put(pair.replaceFirst("=.*", ""), pair.replaceFirst("[^=]*=?", ""));
        }
        User u = users.get(q.get("uid"));
        if (u == null || (q.containsKey("fid") && !q.get("fid").equals(u.firebaseId))) {
            return 404;
        }
        return new HashMap<>();
    }

    /** Request fields by name. */
    static final class Req {
        final JsonObject json;

        Req(JsonObject json) {
            this.json = json;
        }

        String get(String name) {
            return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : null;
        }

        boolean flag(String name) {
            return "true".equals(get(name));
        }
    }

    /** The result map, an HTTP error code, or null for an empty (void) answer. */
    private Object answer(String prefix, String method, Req q) {
        boolean authed = authorized(q.get("firebaseId"), q.get("token"));
        if ("sendMsgWithFB".equals(method)) {
            return authed ? sendToStranger(q) : 401;
        }
        Map<String, Object> res = new HashMap<>();
        switch (method) {
            case "registerUser":
                return authed ? register(prefix, q) : res;
            case "countryCode":
                res.put("code", setting("country", Locale.getDefault().getCountry()));
                res.put("cityName", setting("city", null));
                return res;
            case "prefixDetails":
                res.put("prefixDetails", prefixDetails());
                return res;
            case "uploadPicture":
                if (!authed) return 401;
                User owner = remote(prefix, q.get("url"));
                if (owner != null && owner.picture == null) setPicture(owner, q.get("pictureUrl"));
                res.put("safeForWork", true);
                return res;
            case "reportUser":
                if (!authed) return 401;
                synchronized (this) {
                    reported.add(prefix + q.get("userId"));
                }
                return null;
        }
        User me = users.get(q.get("userId"));
        // a profile update with a valid token moves the user to its Firebase id (a new sign-in)
        if (!authed || me == null || !(me.firebaseId.equals(q.get("firebaseId")) || "updateProfileInfo".equals(method))) {
            if ("updateProfileInfo".equals(method) || "setProfilePicture".equals(method)
                    || "pushToTrending".equals(method)) return 401;
            res.put("status", "AUTH_FAILED");
            return res;
        }
        switch (method) {
            case "updateProfileInfo":
                me.firebaseId = q.get("firebaseId");
                if (q.get("regId") != null) me.regId = q.get("regId");
                if (q.get("userName") != null) me.name = q.get("userName");
                if (q.get("location") != null) me.location = q.get("location");
                if (q.get("pictureUrl") != null) me.picture = me.fbId = q.get("pictureUrl");
                if (q.get("appType") != null) me.appType = q.json.get("appType").getAsInt();
                publishProfile(me);
                return null;
            case "setProfilePicture":
                setPicture(me, q.get("value"));
                return null;
            case "pushToTrending":
                list(me, "trendingf", me.country);
                return null;
            case "searchUsersName":
                return search(me, q.get("mobileNumber"), null, null);
            case "searchDocUsersName":
                return search(me, q.get("mobileHashes"), q.get("packageDocId"), q.get("cursor"));
            case "fetchFriends":
                return matchContacts(me, q.json.has("contacts") ? q.json.getAsJsonArray("contacts").toString() : "");
        }
        // a remote may be named by its JID (FirebaseFileUpload sends "<id>@<domain>")
        User remote = remote(prefix, String.valueOf(q.get("remoteUserId")).replaceFirst("@.*", ""));
        if (remote == null) {
            res.put("status", "INVALID_REMOTE");
            return res;
        }
        Map<String, String> push = new HashMap<>();
        push.put("remoteId", me.id);
        push.put("appPrefix", me.prefix);
        push.put("remoteName", q.get("userName"));
        push.put("remoteJid", me.prefix + me.id + "@" + setting("xmpp", "localhost"));
        switch (method) {
            case "initiateCall":
                push.put("type", "INCOMING_CALL");
                push.put("videoStatus", String.valueOf(q.flag("video")));
                res.put("listenerStatus", remote.packageName);
                break;
            case "callResponse":
                push.put("type", "CALL_RESPONSE");
                push.put("answered", String.valueOf(q.flag("accepted")));
                res.put("statusResponse", q.flag("accepted") ? 1 : 0);
                res.put("statusBody", remote.appType);
                res.put("statusTitle", remote.name);
                res.put("statusDescription", remote.location);
                res.put("statusFlag", remote.regId != null);
                res.put("statusPackageName", remote.packageName);
                break;
            case "chat":
            case "sendFile":
                push.put("type", "CHAT_MESSAGE");
                push.put("body", q.get("chat".equals(method) ? "message" : "fileId"));
                push.put("messageId", q.get("messageId"));
                push.put("av", q.get("av"));
                break;
            case "inviteRequest":
                push.put("type", "INVITE_REQUEST");
                push.put("videoStatus", String.valueOf(q.flag("video")));
                push.put("body", q.get("invitationMessage"));
                push.put("fbId", q.get("fbId"));
                break;
            default:
                return 404;
        }
        deliver(remote, push);
        res.put("status", "SUCCESS");
        return res;
    }

    private Map<String, Object> register(String prefix, Req q) {
        User u = byFirebaseId(q.get("firebaseId"));
        boolean created = u == null;
        if (created) {
            u = new User();
            u.id = String.valueOf(++lastId);
            u.prefix = prefix;
            u.firebaseId = q.get("firebaseId");
            u.xmppPassword = String.format("%032x", new java.math.BigInteger(128, random));
            u.country = setting("country", Locale.getDefault().getCountry());
            // the app sends the Facebook id as the picture URL; a new user has no picture yet
            u.fbId = q.get("pictureUrl");
            users.put(u.id, u);
            String prosodyConfig = setting("prosodyConfig", null);
            if (prosodyConfig != null) {
                try {
                    new ProcessBuilder("prosodyctl", "--config", prosodyConfig, "register", prefix + u.id,
                            setting("xmpp", "localhost"), u.xmppPassword).inheritIO().start().waitFor();
                } catch (IOException | InterruptedException e) {
                    throw new IllegalStateException("prosodyctl register failed", e);
                }
            }
        }
        String userId = q.get("userId");
        u.packageName = userId == null || userId.lastIndexOf('.') < 0 ? null : userId.substring(0, userId.lastIndexOf('.'));
        u.regId = q.get("regId");
        u.name = q.get("userName");
        u.location = q.get("location");
        u.appType = q.json.has("appType") ? q.json.get("appType").getAsInt() : null;
        if (created) {
            list(u, "newf", u.country);
            list(u, "nearbyf/country/" + u.country, setting("city", null));
            publishProfile(u);
        }
        Map<String, Object> res = new HashMap<>();
        res.put("userId", u.id);
        res.put("xmppPassword", u.xmppPassword);
        res.put("xmppServer", setting("xmpp", "localhost"));
        res.put("defaultPicture", u.picture);
        return res;
    }

    /**
     * Pushes the user's record to the list (a path whose first part ends in "f") and to its
     * variant for his gender, sent as the location: "female" adds "f", "male" "m" to that part.
     * His earlier record there goes, so that a list holds a user once, newest first.
     */
    private void list(User u, String path, String ge) {
        Map<String, Object> record = new HashMap<>();
        record.put("id", u.prefix + u.id);
        record.put("name", u.name);
        record.put("url", u.picture);
        record.put("fbId", u.fbId);
        record.put("ge", ge);
        FirebaseDatabase db = FirebaseDatabase.getInstance(databaseUrl());
        String variant = "female".equals(u.location) ? "f" : "male".equals(u.location) ? "m" : null;
        for (String p : variant == null ? List.of(path) : List.of(path, path.replaceFirst("^[^/]*", "$0" + variant))) {
            DatabaseReference earlier = u.records.put(p, db.getReference(p).push());
            if (earlier != null) earlier.setValue(null);
            u.records.get(p).setValue(record);
        }
    }

    /** Keeps the picture as the user's, and as the url of his records in the lists. */
    private static void setPicture(User u, String picture) {
        u.picture = picture;
        for (DatabaseReference r : u.records.values()) r.child("url").setValue(picture);
    }

    /** The user's profile under his profile id (his XMPP local part): name, id and Facebook id. */
    private void publishProfile(User u) {
        Map<String, Object> profile = new HashMap<>();
        profile.put("nm", u.name);
        profile.put("id", u.prefix + u.id);
        profile.put("fb", u.fbId);
        FirebaseDatabase.getInstance(databaseUrl()).getReference("profileids").child(u.prefix + u.id).setValue(profile);
    }

    private static String databaseUrl() {
        return setting("firebase", "https://users-db.firebaseio.example/");
    }

    private Map<String, Object> search(User me, String text, String country, String cursor) {
        List<Map<String, String>> found = new ArrayList<>();
        int start = cursor == null ? 0 : Integer.parseInt(cursor), size = Integer.parseInt(setting("pageSize", "20")), seen = 0;
        String cursorOut = null;
        String t = text == null ? "" : text.toLowerCase(Locale.ROOT);
        for (User u : users.values()) {
            if (u == me || u.name == null || !u.name.toLowerCase(Locale.ROOT).contains(t)
                    || (country != null && !country.isEmpty() && !country.equals(u.country)) || seen++ < start) {
                continue;
            }
            if (found.size() == size) {
                cursorOut = String.valueOf(start + size);
                break;
            }
            Map<String, String> m = new HashMap<>();
            m.put("username", u.prefix + u.id);
            m.put("name", u.name);
            m.put("description", u.location);
            found.add(m);
        }
        Map<String, Object> res = new HashMap<>();
        res.put("status", "SUCCESS");
        res.put("users", found);
        res.put("cursor", cursorOut);
        return res;
    }

    /** Registered users whose id or name appears among the values of the sent contacts. */
    private Map<String, Object> matchContacts(User me, String contacts) {
        List<Map<String, String>> found = new ArrayList<>();
        for (User u : users.values()) {
            if (u != me && (contacts.contains('"' + u.prefix + u.id + '"') || (u.name != null && contacts.contains('"' + u.name + '"')))) {
                found.add(Map.of("username", u.prefix + u.id, "name", u.name == null ? "" : u.name));
            }
        }
        Map<String, Object> res = new HashMap<>();
        res.put("status", "SUCCESS");
        res.put("matchingUsers", found);
        return res;
    }

    /**
     * strangerChat: a user who asks waits for the next one who asks; then the two are a pair, and
     * each gets the other's message (type, body, the sender's "from" as remoteId, its prefix).
     */
    private Object sendToStranger(Req q) {
        User asker = byFirebaseId(q.get("firebaseId"));
        if (asker == null || asker.regId == null) return 404;
        User match = waiting == null ? null : byFirebaseId(waiting.get("firebaseId"));
        if (match == null || match == asker) {
            waiting = q;
            return null;
        }
        deliver(match, strangerMessage(q));
        deliver(asker, strangerMessage(waiting));
        waiting = null;
        return null;
    }

    private static Map<String, String> strangerMessage(Req q) {
        Map<String, String> push = new HashMap<>();
        push.put("type", q.get("type"));
        push.put("body", q.get("body"));
        push.put("remoteId", q.get("from"));
        push.put("appPrefix", q.get("appPrefix"));
        return push;
    }

    private User byFirebaseId(String firebaseId) {
        for (User u : users.values()) {
            if (u.firebaseId.equals(firebaseId)) return u;
        }
        return null;
    }

    /** The user with this id on the server of this prefix, or null. */
    private User remote(String prefix, String id) {
        User u = users.get(id);
        return u != null && u.prefix.equals(prefix) ? u : null;
    }

    private String prefixDetails() {
        List<Map<String, Object>> values = new ArrayList<>();
        List<String> fb = List.of(setting("fbPrefixes", "").split(","));
        for (String p : setting("prefixes", "aw,vv").split(",")) {
            values.add(Map.of("prefix", p, "url", root(p), "isFbId", fb.contains(p)));
        }
        values.add(Map.of("prefix", "firebase", "url", databaseUrl(), "isFbId", false));
        return gson.toJson(Map.of("values", values));
    }

    /** An ID token of the Auth stand-in, "<uid>.<expiry in seconds>.<random>", for this uid and unexpired. */
    private static boolean authorized(String firebaseId, String token) {
        String[] t = token == null ? new String[0] : token.split("\\.");
        return t.length == 3 && t[0].equals(firebaseId) && t[1].matches("\\d{1,18}")
                && Long.parseLong(t[1]) * 1000 > System.currentTimeMillis();
    }

    /** A data message to the user's push token, through the Messaging stand-in (it reaches this install only). */
    private static void deliver(User to, Map<String, String> data) {
        data.values().removeIf(v -> v == null);
        FirebaseMessaging.deliver(to.regId, data);
    }
}
