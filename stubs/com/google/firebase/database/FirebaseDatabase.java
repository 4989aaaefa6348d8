/*
 * Stand-in for the Firebase Realtime Database client (not served by any package registry): one
 * working in-memory tree for the whole app. A node is a sorted map of its children, a leaf is a
 * String, Long, Double or Boolean, and a node left with no children is gone, as in Firebase.
 * Listeners are called on the main thread after the call that adds them returns; lasting ones are
 * called again whenever the value at their path changes.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private Object root;
    private final List<Listener> listeners = new ArrayList<>();

    private static class Listener {
        final String path;
        final ValueEventListener listener;

        Listener(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static String[] keys(String path) {
        // Empty segments are kept, so a leading or doubled slash gives an empty key where Firebase
        // skips it, and no key is checked for the characters Firebase forbids, such as . # $ [ ].
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    /** A copy of the value at path, or null where nothing is stored. */
    synchronized Object read(String path) {
        return copy(at(root, path));
    }

    /** What lies at path below node, or null. */
    static Object at(Object node, String path) {
        for (String key : keys(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    /** Writes value (null removes) at path and tells each lasting listener whose value changed. */
    synchronized void write(String path, Object value) {
        List<Object> before = new ArrayList<>();
        for (Listener l : listeners) {
            before.add(read(l.path));
        }
        root = with(root, keys(path), 0, normalize(value));
        for (int i = 0; i < before.size(); i++) {
            Listener l = listeners.get(i);
            Object after = read(l.path);
            if (!Objects.equals(before.get(i), after)) {
                deliver(l, after);
            }
        }
    }

    synchronized void listen(String path, final ValueEventListener listener, boolean lasting) {
        if (lasting) {
            Listener l = new Listener(path, listener);
            listeners.add(l);
            deliver(l, read(path));
        } else {
            final DataSnapshot snapshot = new DataSnapshot(path, read(path));
            onMain(new Runnable() {
                @Override
                public void run() {
                    listener.onDataChange(snapshot);
                }
            });
        }
    }

    synchronized void unlisten(String path, ValueEventListener listener) {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).path.equals(path) && listeners.get(i).listener == listener) {
                listeners.remove(i);
            }
        }
    }

    private void deliver(final Listener l, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(l.path, value);
        onMain(new Runnable() {
            @Override
            public void run() {
                boolean registered;
                synchronized (FirebaseDatabase.this) {
                    registered = listeners.contains(l);
                }
                if (registered) {
                    l.listener.onDataChange(snapshot);
                }
            }
        });
    }

    static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static Object with(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        @SuppressWarnings("unchecked")
        TreeMap<String, Object> map = node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>();
        Object child = with(map.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            map.remove(keys[i]);
        } else {
            map.put(keys[i], child);
        }
        return map.isEmpty() ? null : map;
    }

    /**
     * Only a whole number passed directly becomes Long; numbers inside a map are kept as given,
     * whereas Firebase stores every whole number as Long.
     */
    static Object normalize(Object value) {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        return value;
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            map.put((String) e.getKey(), copy(e.getValue()));
        }
        return map;
    }
}
