// Stand-in for the Firebase Realtime Database reference: a path into the in-process tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null, false, false, null, 0);
    }

    /** path may hold several '/'-separated keys. */
    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(this.path);
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(db, childPath);
    }

    /** String, Number, Boolean, Map, List or a bean (its getters); null removes the node. */
    public void setValue(Object value) {
        db.write(path, value);
    }

    public void removeValue() {
        db.write(path, null);
    }
}
