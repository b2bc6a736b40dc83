package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Stand-in for the Realtime Database snapshot: a copy of the data at a location (see Repo). */
public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    /** A Map, String, Long, Double, Boolean or null. */
    public Object getValue() {
        return value;
    }

    /** Maps the data onto the class's fields (Gson). */
    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : Repo.GSON.fromJson(Repo.GSON.toJsonTree(value), valueType);
    }

    public boolean exists() {
        return value != null;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (value instanceof Map) {
            ((Map<?, ?>) value).forEach((k, v) -> out.add(new DataSnapshot((String) k, v)));
        }
        return out;
    }

    public DataSnapshot child(String path) {
        List<String> p = Repo.join(new ArrayList<>(), path);
        return new DataSnapshot(p.isEmpty() ? key : p.get(p.size() - 1), Repo.at(value, p));
    }
}
