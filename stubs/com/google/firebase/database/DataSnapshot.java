/*
 * Stand-in for the Firebase Realtime Database client: an unchanging copy of the value at one path.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final String path;
    private final Object value;

    DataSnapshot(String path, Object value) {
        this.path = path;
        this.value = value;
    }

    public String getKey() {
        String[] keys = FirebaseDatabase.keys(path);
        return keys.length == 0 ? null : keys[keys.length - 1];
    }

    /** Long for whole numbers, Map for a node, null where nothing is stored. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return convert(value, valueType);
    }

    public DataSnapshot child(String pathString) {
        return new DataSnapshot(path.isEmpty() ? pathString : path + "/" + pathString, FirebaseDatabase.at(value, pathString));
    }

    public boolean hasChild(String pathString) {
        return child(pathString).value != null;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Object key : ((Map<?, ?>) value).keySet()) {
                children.add(child((String) key));
            }
        }
        return children;
    }

    /** String, Long, Integer, or a class with a no-argument constructor filled from its public fields. */
    @SuppressWarnings("unchecked")
    static <T> T convert(Object value, Class<T> type) {
        if (value == null) {
            return null;
        }
        if (type == Long.class || type == long.class) {
            return (T) Long.valueOf(((Number) value).longValue());
        }
        if (type == Integer.class || type == int.class) {
            return (T) Integer.valueOf(((Number) value).intValue());
        }
        if (!(value instanceof Map)) {
            // A Long asked for as Double throws ClassCastException here, where Firebase converts
            // it.
            return type.cast(value);
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            Map<?, ?> map = (Map<?, ?>) value;
            // Only public fields are set; Firebase also calls setters.
            for (Field field : type.getFields()) {
                if (map.containsKey(field.getName())) {
                    field.set(object, convert(map.get(field.getName()), field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot build " + type.getName() + " from " + value, e);
        }
    }
}
