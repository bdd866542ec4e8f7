/*
 * Stand-in for DataSnapshot of firebase-database (see FirebaseDatabase). An immutable copy of the
 * JSON value stored at one path; empty (null value, no children) when nothing is stored there.
 */
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private static final Gson GSON = new Gson();

    private final JsonElement value;

    DataSnapshot(JsonElement value) {
        this.value = value;
    }

    /**
     * Never null: a missing child gives an empty snapshot.
     */
    public DataSnapshot child(String path) {
        JsonElement node = value;
        for (String key : DatabaseReference.split(path)) {
            node = childOf(node, key);
        }
        return new DataSnapshot(node);
    }

    private static JsonElement childOf(JsonElement node, String key) {
        if (node instanceof JsonObject) {
            return ((JsonObject) node).get(key);
        }
        if (node instanceof JsonArray) {
            try {
                int index = Integer.parseInt(key);
                JsonArray array = (JsonArray) node;
                return index >= 0 && index < array.size() ? array.get(index) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public long getChildrenCount() {
        if (value instanceof JsonObject) {
            return ((JsonObject) value).size();
        }
        if (value instanceof JsonArray) {
            return ((JsonArray) value).size();
        }
        return 0;
    }

    /**
     * Children in stored order; list entries are the children "0", "1", ... of their list.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof JsonObject) {
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) value).entrySet()) {
                children.add(new DataSnapshot(entry.getValue()));
            }
        } else if (value instanceof JsonArray) {
            for (JsonElement element : (JsonArray) value) {
                children.add(new DataSnapshot(element));
            }
        }
        return children;
    }

    /**
     * The stored value as String, Boolean, Long (whole numbers), Double, Map or List; null when
     * nothing is stored.
     */
    public Object getValue() {
        return toJava(value);
    }

    /**
     * The stored object mapped back onto the class by field name; null when nothing is stored.
     */
    public <T> T getValue(Class<T> valueType) {
        return value == null ? null : GSON.fromJson(value, valueType);
    }

    private static Object toJava(JsonElement node) {
        if (node == null || node.isJsonNull()) {
            return null;
        }
        if (node instanceof JsonPrimitive) {
            JsonPrimitive p = (JsonPrimitive) node;
            if (p.isBoolean()) {
                return p.getAsBoolean();
            }
            if (p.isNumber()) {
                double d = p.getAsDouble();
                if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 9.2e18) {
                    return p.getAsLong();
                }
                return d;
            }
            return p.getAsString();
        }
        if (node instanceof JsonArray) {
            List<Object> list = new ArrayList<>();
            for (JsonElement element : (JsonArray) node) {
                list.add(toJava(element));
            }
            return list;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : ((JsonObject) node).entrySet()) {
            map.put(entry.getKey(), toJava(entry.getValue()));
        }
        return map;
    }
}
