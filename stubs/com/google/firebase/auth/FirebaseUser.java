// Stand-in for the Firebase Auth user: the anonymous user of this install.
package com.google.firebase.auth;

public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }
}
