// Stand-in for the Firebase Realtime Database client: one in-process tree (no server).
package com.google.firebase.database;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The tree holds leaves (String, Long, Double, Boolean) and maps of child key to node; a node
 * that becomes empty is removed. One tree per application, so each fresh process (or test)
 * starts with an empty store. Listener callbacks are posted to the main looper.
 */
public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    private final Application app;
    private final Map<String, Object> root = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private FirebaseDatabase(Application app) {
        this.app = app;
    }

    public static synchronized FirebaseDatabase getInstance() {
        // Needs no FirebaseApp setup, unlike Firebase, whose getInstance throws when the default
        // app is not initialized; a different Application gets a new, empty tree.
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.app != current) {
            instance = new FirebaseDatabase(current);
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        Object last;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    synchronized void listen(Query query, ValueEventListener listener, boolean once) {
        Registration reg = new Registration(query, listener, once);
        reg.last = query.view(get(query.path));
        registrations.add(reg);
        deliver(reg, reg.last);
    }

    synchronized void unlisten(Query query, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration reg = it.next();
            if (reg.listener == listener && reg.query.path.equals(query.path)
                    && (query.isPlain() || reg.query.sameParams(query))) {
                it.remove();
            }
        }
    }

    synchronized void write(List<String> path, Object value) {
        Object node = Values.toTree(value);
        if (path.isEmpty()) {
            root.clear();
            if (node instanceof Map) {
                root.putAll((Map<String, Object>) node);
            }
        } else {
            put(root, path, 0, node);
        }
        for (Registration reg : registrations) {
            if (reg.once || !related(reg.query.path, path)) {
                continue;
            }
            Object now = reg.query.view(get(reg.query.path));
            if (!Objects.equals(now, reg.last)) {
                reg.last = now;
                deliver(reg, now);
            }
        }
    }

    private Object get(List<String> path) {
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    /** Sets the node at path[i..] under map; returns false when map ends up empty. */
    private static boolean put(Map<String, Object> map, List<String> path, int i, Object node) {
        String key = path.get(i);
        if (i == path.size() - 1) {
            if (node == null) {
                map.remove(key);
            } else {
                map.put(key, node);
            }
        } else {
            Object child = map.get(key);
            Map<String, Object> childMap = child instanceof Map ? (Map<String, Object>) child : new HashMap<String, Object>();
            if (put(childMap, path, i + 1, node)) {
                map.put(key, childMap);
            } else {
                map.remove(key);
            }
        }
        return !map.isEmpty();
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    private void deliver(final Registration reg, Object value) {
        List<String> path = reg.query.path;
        final DataSnapshot snapshot = new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), value);
        main.post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseDatabase.this) {
                    if (!registrations.contains(reg)) {
                        return;
                    }
                    if (reg.once) {
                        registrations.remove(reg);
                    }
                }
                // Only onDataChange is ever called here; Firebase can call onCancelled, for
                // instance when security rules deny the read.
                reg.listener.onDataChange(snapshot);
            }
        });
    }
}
