// Replacement for the Firebase Realtime Database, a server that can't be had here: one in-memory tree per process.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final Object LOCK = new Object();
    // Whole-number keys first, in numeric order, then the other keys as strings.
    private static final Comparator<String> KEY_ORDER = (a, b) -> {
        // Keys of up to 18 digits count as numbers here, so "3000000000" sorts before
        // "10000000000"; Firebase counts only keys that fit a 32-bit integer as numbers and would
        // order these two as strings, the other way round.
        boolean aNumber = a.matches("-?\\d{1,18}"), bNumber = b.matches("-?\\d{1,18}");
        if (aNumber != bNumber) return aNumber ? -1 : 1;
        int byNumber = aNumber ? Long.compare(Long.parseLong(a), Long.parseLong(b)) : 0;
        return byNumber != 0 ? byNumber : a.compareTo(b);
    };
    private static final List<Watch> watches = new ArrayList<>();
    private static Object root; // null when empty, else a leaf or a TreeMap of children
    private static final List<List<String>> denied = new ArrayList<>(); // places whose reads are refused

    // A value listener and the value it last heard.
    private static class Watch {
        final List<String> path;
        final ValueEventListener listener;
        Object last;

        Watch(List<String> path, ValueEventListener listener, Object last) {
            this.path = path;
            this.listener = listener;
            this.last = last;
        }
    }

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    // Only tests call this: empties the tree and drops all listeners.
    public static void resetForTests() {
        synchronized (LOCK) {
            root = null;
            watches.clear();
            denied.clear();
        }
    }

    // Only tests call this: reads at or below path are refused, as database rules would refuse them.
    public static void denyReadsForTests(String path) {
        synchronized (LOCK) {
            denied.add(getInstance().getReference(path).path());
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static void listen(List<String> path, ValueEventListener listener, boolean once) {
        synchronized (LOCK) {
            for (List<String> place : denied) {
                if (path.size() >= place.size() && path.subList(0, place.size()).equals(place)) {
                    post(() -> listener.onCancelled(new DatabaseError("Permission denied")));
                    return;
                }
            }
            Object value = copy(at(path));
            if (!once) watches.add(new Watch(path, listener, value));
            tell(listener, path, value);
        }
    }

    static void unlisten(ValueEventListener listener) {
        synchronized (LOCK) {
            watches.removeIf(watch -> watch.listener == listener);
        }
    }

    static Task<Void> write(List<String> path, Object value) {
        Object stored = normalize(value);
        TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        synchronized (LOCK) {
            root = put(root, path, 0, stored);
            for (Watch watch : watches) {
                Object now = at(watch.path);
                if (Objects.equals(now, watch.last)) continue;
                watch.last = copy(now);
                tell(watch.listener, watch.path, watch.last);
            }
            post(() -> done.setResult(null));
        }
        return done.getTask();
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (!(node instanceof TreeMap)) return node;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> entry : ((TreeMap<String, Object>) node).entrySet()) {
            copy.put(entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    private static void tell(ValueEventListener listener, List<String> path, Object value) {
        String key = path.isEmpty() ? null : path.get(path.size() - 1);
        post(() -> listener.onDataChange(new DataSnapshot(key, value)));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static Object at(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof TreeMap)) return null;
            node = ((TreeMap<?, ?>) node).get(key);
        }
        return node;
    }

    // Returns the node with value placed at path[i..], or null when nothing is left of it.
    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        if (!(node instanceof TreeMap)) {
            if (value == null) return node;
            node = new TreeMap<String, Object>(KEY_ORDER);
        }
        TreeMap<String, Object> children = (TreeMap<String, Object>) node;
        Object child = put(children.get(path.get(i)), path, i + 1, value);
        if (child == null) children.remove(path.get(i));
        else children.put(path.get(i), child);
        return children.isEmpty() ? null : children;
    }

    // What gets stored: whole numbers as Long, a Map as a TreeMap of children, null for nothing.
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            return number == (long) number ? (Object) (long) number : (Object) number;
        }
        if (value instanceof Map) {
            TreeMap<String, Object> children = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                // Any key type is turned into its string here, while Firebase refuses a Map whose
                // keys are not strings.
                if (child != null) children.put(String.valueOf(entry.getKey()), child);
            }
            return children.isEmpty() ? null : children;
        }
        // A List or a plain object is refused here, while Firebase stores a List as children keyed
        // 0, 1, 2 and an object by its bean properties.
        throw new IllegalArgumentException("Cannot store a " + value.getClass().getName());
    }
}
