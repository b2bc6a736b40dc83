package com.google.firebase.database;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Part of the Realtime Database stand-in (a server that can't be had): one in-memory tree per
 * database URL (scheme and host), shared by every FirebaseDatabase of that URL in the process.
 * Maps are TreeMaps in key order; leaves are String, Long, Double or Boolean. Listeners are
 * called on the main looper, child events before value events.
 */
final class Repo {
    static final Gson GSON = new Gson();
    /** Keys that are 32-bit integers come first, in number order; then the rest as strings. */
    static final Comparator<String> KEYS = (a, b) -> {
        Integer x = asInt(a), y = asInt(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };
    private static final Map<String, Repo> ALL = new HashMap<>();
    private static final Object NONE = new Object();
    private TreeMap<String, Object> root = new TreeMap<>(KEYS);
    private final List<Reg> regs = new ArrayList<>();
    private final List<Object[]> onDisconnect = new ArrayList<>();

    private static final class Reg {
        final Query query;
        final Object listener;
        final boolean once;
        Object last = NONE;
        volatile boolean on = true;

        Reg(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    private Repo() {
        // .info/connected starts true here, while Firebase reports false until its connection to
        // the server is made.
        put(Arrays.asList(".info", "connected"), true);
    }

    static synchronized Repo of(String url) {
        if (url == null) {
            throw new IllegalStateException("Specify DatabaseURL within FirebaseApp or from your getInstance() call.");
        }
        Uri uri = Uri.parse(url);
        return ALL.computeIfAbsent(uri.getScheme() + "://" + uri.getAuthority(), k -> new Repo());
    }

    /**
     * Any characters are accepted in keys here, while Firebase throws DatabaseException for paths
     * holding '.', '#', '$', '[' or ']'.
     */
    static List<String> join(List<String> path, String more) {
        List<String> out = new ArrayList<>(path);
        for (String s : more.split("/")) {
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    synchronized void set(List<String> path, Object value) {
        put(path, toTree(value));
        fire();
    }

    synchronized void onDisconnect(List<String> path, Object value) {
        onDisconnect.add(new Object[]{path, value});
    }

    /** Drops the pending writes at this path and below. */
    synchronized void cancelOnDisconnect(List<String> path) {
        onDisconnect.removeIf(op -> {
            List<?> p = (List<?>) op[0];
            return p.size() >= path.size() && p.subList(0, path.size()).equals(path);
        });
    }

    /** Going offline runs the pending onDisconnect writes; .info/connected follows. */
    @SuppressWarnings("unchecked")
    synchronized void setOnline(boolean online) {
        put(Arrays.asList(".info", "connected"), online);
        if (!online) {
            for (Object[] op : onDisconnect) {
                put((List<String>) op[0], toTree(op[1]));
            }
            onDisconnect.clear();
        }
        fire();
    }

    synchronized void listen(Query query, Object listener, boolean once) {
        Reg reg = new Reg(query, listener, once);
        if (!once) regs.add(reg);
        post(events(reg));
    }

    synchronized void unlisten(Object listener) {
        regs.removeIf(r -> {
            if (r.listener == listener) r.on = false;
            return !r.on;
        });
    }

    @SuppressWarnings("unchecked")
    private void put(List<String> path, Object value) {
        if (path.isEmpty()) {
            root = value instanceof TreeMap ? (TreeMap<String, Object>) value : new TreeMap<>(KEYS);
            return;
        }
        List<TreeMap<String, Object>> maps = new ArrayList<>();
        maps.add(root);
        for (String key : path.subList(0, path.size() - 1)) {
            TreeMap<String, Object> m = maps.get(maps.size() - 1);
            Object child = m.get(key);
            if (!(child instanceof TreeMap)) {
                if (value == null) return;
                child = new TreeMap<String, Object>(KEYS);
                m.put(key, child);
            }
            maps.add((TreeMap<String, Object>) child);
        }
        String last = path.get(path.size() - 1);
        if (value == null) maps.get(maps.size() - 1).remove(last);
        else maps.get(maps.size() - 1).put(last, value);
        for (int i = maps.size() - 1; i > 0 && maps.get(i).isEmpty(); i--) {
            maps.get(i - 1).remove(path.get(i - 1));
        }
    }

    private void fire() {
        List<Runnable> child = new ArrayList<>(), value = new ArrayList<>();
        for (Reg reg : regs) {
            (reg.listener instanceof ValueEventListener ? value : child).addAll(events(reg));
        }
        child.addAll(value);
        post(child);
    }

    @SuppressWarnings("unchecked")
    private List<Runnable> events(Reg reg) {
        List<Runnable> out = new ArrayList<>();
        List<String> path = reg.query.path;
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        Object node = copy(at(root, path));
        if (reg.listener instanceof ValueEventListener) {
            Object v = node;
            if (reg.query.constrained()) {
                Map<String, Object> window = reg.query.window(node);
                v = window.isEmpty() ? null : window;
            }
            if (reg.last != NONE && Objects.equals(reg.last, v)) return out;
            reg.last = v;
            DataSnapshot snapshot = new DataSnapshot(key, v);
            ValueEventListener l = (ValueEventListener) reg.listener;
            out.add(() -> {
                if (!reg.on) return;
                if (reg.once) reg.on = false;
                l.onDataChange(snapshot);
            });
            return out;
        }
        // Child listeners here get only removed, added and changed events, never onChildMoved,
        // while Firebase calls onChildMoved when a change shifts a child's place in the order.
        ChildEventListener l = (ChildEventListener) reg.listener;
        Map<String, Object> before = reg.last == NONE ? Collections.emptyMap() : (Map<String, Object>) reg.last;
        Map<String, Object> now = reg.query.window(node);
        reg.last = now;
        for (Map.Entry<String, Object> e : before.entrySet()) {
            if (!now.containsKey(e.getKey())) {
                DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
                out.add(() -> { if (reg.on) l.onChildRemoved(s); });
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            DataSnapshot s = new DataSnapshot(e.getKey(), e.getValue());
            String p = previous;
            if (!before.containsKey(e.getKey())) {
                out.add(() -> { if (reg.on) l.onChildAdded(s, p); });
            } else if (!e.getValue().equals(before.get(e.getKey()))) {
                out.add(() -> { if (reg.on) l.onChildChanged(s, p); });
            }
            previous = e.getKey();
        }
        return out;
    }

    private static void post(List<Runnable> events) {
        if (!events.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> events.forEach(Runnable::run));
        }
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> out = new TreeMap<>(KEYS);
        ((Map<String, Object>) node).forEach((k, v) -> out.put(k, copy(v)));
        return out;
    }

    /** Values as the database keeps them; maps, lists and objects become trees, empty ones null. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) return number(value.toString());
        // The time comes from the device clock here, while Firebase writes the server's time.
        if (ServerValue.TIMESTAMP.equals(value)) return System.currentTimeMillis();
        if (value instanceof Collection) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Object o : (Collection<?>) value) map.put(String.valueOf(map.size()), o);
            value = map;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> out = new TreeMap<>(KEYS);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = toTree(e.getValue());
                if (v != null) out.put(String.valueOf(e.getKey()), v);
            }
            return out.isEmpty() ? null : out;
        }
        // Objects are read here through Gson from their fields, private ones included, while
        // Firebase maps them with its own class mapper through public getters and fields, so
        // names, annotations and private fields can come out differently.
        return fromJson(GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? number(p.getAsString()) : p.getAsString();
        }
        Map<String, Object> map = new LinkedHashMap<>();
        if (e.isJsonArray()) {
            for (int i = 0; i < e.getAsJsonArray().size(); i++) map.put(String.valueOf(i), fromJson(e.getAsJsonArray().get(i)));
        } else {
            e.getAsJsonObject().entrySet().forEach(x -> map.put(x.getKey(), fromJson(x.getValue())));
        }
        return toTree(map);
    }

    /** Whole numbers are kept as Long, others as Double. */
    private static Object number(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            double d = Double.parseDouble(s);
            return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) (long) d : (Object) d;
        }
    }

    /** Order of values in orderByChild: null, false, true, numbers, strings, objects. */
    static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ra == 4 ? ((String) a).compareTo((String) b) : 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        return v instanceof Number ? 3 : v instanceof String ? 4 : 5;
    }

    private static Integer asInt(String s) {
        if (!s.matches("-?(0|[1-9][0-9]{0,9})")) return null;
        long v = Long.parseLong(s);
        return v == (int) v ? (int) v : null;
    }
}
