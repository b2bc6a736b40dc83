package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Realtime Database Query (see Repo): key or child order, startAt / endBefore /
 * equalTo bounds and a last limit over the children of a location.
 */
public class Query {
    final Repo repo;
    final List<String> path;
    private String orderChild;
    private String start;
    private String before;
    private String equal;
    private int last;

    Query(Repo repo, List<String> path) {
        this.repo = repo;
        this.path = path;
    }

    public Query orderByKey() {
        Query q = copy();
        q.orderChild = null;
        return q;
    }

    /**
     * A second order call replaces the first here, while Firebase throws when orderBy calls are
     * combined.
     */
    public Query orderByChild(String child) {
        Query q = copy();
        q.orderChild = child;
        return q;
    }

    public Query startAt(String value) {
        Query q = copy();
        q.start = value;
        return q;
    }

    public Query endBefore(String value) {
        Query q = copy();
        q.before = value;
        return q;
    }

    public Query equalTo(String value) {
        Query q = copy();
        q.equal = value;
        return q;
    }

    /**
     * A limit of zero or less means no limit here, while Firebase's limitToLast throws
     * IllegalArgumentException for it.
     */
    public Query limitToLast(int limit) {
        Query q = copy();
        q.last = limit;
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        repo.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        repo.listen(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        repo.listen(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        repo.unlisten(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        repo.unlisten(listener);
    }

    private Query copy() {
        Query q = new Query(repo, path);
        q.orderChild = orderChild;
        q.start = start;
        q.before = before;
        q.equal = equal;
        q.last = last;
        return q;
    }

    boolean constrained() {
        return orderChild != null || start != null || before != null || equal != null || last > 0;
    }

    /** The children this query selects, in its order. */
    @SuppressWarnings("unchecked")
    Map<String, Object> window(Object node) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                if ((start == null || compare(e, start) >= 0) && (before == null || compare(e, before) < 0)
                        && (equal == null || compare(e, equal) == 0)) {
                    list.add(e);
                }
            }
        }
        if (orderChild != null) {
            list.sort((a, b) -> {
                int c = Repo.compareValues(child(a), child(b));
                return c != 0 ? c : Repo.KEYS.compare(a.getKey(), b.getKey());
            });
        }
        int to = list.size();
        int from = last > 0 ? Math.max(0, to - last) : 0;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : list.subList(from, to)) {
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    private Object child(Map.Entry<String, Object> e) {
        return Repo.at(e.getValue(), Repo.join(new ArrayList<>(), orderChild));
    }

    private int compare(Map.Entry<String, Object> e, String bound) {
        // With no orderBy call, bounds compare keys here, while Firebase then orders and bounds by
        // priority.
        return orderChild == null ? Repo.KEYS.compare(e.getKey(), bound) : Repo.compareValues(child(e), bound);
    }
}
