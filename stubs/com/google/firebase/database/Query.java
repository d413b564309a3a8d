// Stand-in for the Firebase Realtime Database query: ordering, equalTo and limitToLast over the in-process tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {

    final FirebaseDatabase db;
    final List<String> path;
    /** null: by key (the default); else the child path whose value orders the children. */
    private final String orderChild;
    private final boolean byKey;
    private final boolean hasEqualTo;
    private final String equalTo;
    private final int limitLast;

    Query(FirebaseDatabase db, List<String> path, String orderChild, boolean byKey, boolean hasEqualTo,
          String equalTo, int limitLast) {
        this.db = db;
        this.path = path;
        this.orderChild = orderChild;
        this.byKey = byKey;
        this.hasEqualTo = hasEqualTo;
        this.equalTo = equalTo;
        this.limitLast = limitLast;
    }

    public Query orderByKey() {
        return new Query(db, path, null, true, hasEqualTo, equalTo, limitLast);
    }

    /**
     * Replaces any earlier ordering, whereas Firebase throws on a second orderBy call.
     */
    public Query orderByChild(String child) {
        return new Query(db, path, child, false, hasEqualTo, equalTo, limitLast);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderChild, byKey, true, value, limitLast);
    }

    /**
     * A limit of zero or less leaves the result unlimited here, whereas Firebase throws for a
     * limit that is not positive.
     */
    public Query limitToLast(int limit) {
        return new Query(db, path, orderChild, byKey, hasEqualTo, equalTo, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unlisten(this, listener);
    }

    boolean isPlain() {
        return orderChild == null && !byKey && !hasEqualTo && limitLast == 0;
    }

    boolean sameParams(Query other) {
        return Objects.equals(orderChild, other.orderChild) && byKey == other.byKey && hasEqualTo == other.hasEqualTo
                && Objects.equals(equalTo, other.equalTo) && limitLast == other.limitLast;
    }

    /** What a listener on this query sees of node: a copy, its children ordered, filtered and limited. */
    Object view(Object node) {
        if (!(node instanceof Map)) {
            return hasEqualTo || limitLast > 0 ? null : node;
        }
        final Map<String, Object> children = (Map<String, Object>) Values.copy(node);
        List<String> keys = new ArrayList<>(children.keySet());
        if (orderChild != null) {
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    int c = Values.compareValues(childValue(children.get(a)), childValue(children.get(b)));
                    return c != 0 ? c : Values.KEY_ORDER.compare(a, b);
                }
            });
        }
        if (hasEqualTo) {
            List<String> matching = new ArrayList<>();
            for (String key : keys) {
                // With no orderByChild, equalTo is matched against the child key even without
                // orderByKey; Firebase would then compare priorities.
                Object v = orderChild != null ? childValue(children.get(key)) : key;
                if (Objects.equals(v, equalTo)) {
                    matching.add(key);
                }
            }
            keys = matching;
        }
        if (limitLast > 0 && keys.size() > limitLast) {
            keys = keys.subList(keys.size() - limitLast, keys.size());
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (String key : keys) {
            out.put(key, children.get(key));
        }
        return out.isEmpty() ? null : out;
    }

    private Object childValue(Object child) {
        for (String key : orderChild.split("/")) {
            if (!(child instanceof Map)) {
                return null;
            }
            child = ((Map<String, Object>) child).get(key);
        }
        return child;
    }
}
