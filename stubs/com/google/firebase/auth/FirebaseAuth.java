// Stand-in for the Firebase Auth sign-in service: anonymous sign-in kept on this install, no server.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseAuth {

    private final SharedPreferences prefs;

    private FirebaseAuth(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static FirebaseAuth getInstance() {
        return new FirebaseAuth(ActivityThread.currentApplication()
                .getSharedPreferences("firebase_auth", Context.MODE_PRIVATE));
    }

    /** Signs in as this install's anonymous user (one uid per install, made on first use). */
    public Task<AuthResult> signInAnonymously() {
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "");
        }
        prefs.edit().putString("uid", uid).putBoolean("signed_in", true).apply();
        return new Task<>(new AuthResult(new FirebaseUser(uid)), null);
    }

    public FirebaseUser getCurrentUser() {
        return prefs.getBoolean("signed_in", false) ? new FirebaseUser(prefs.getString("uid", null)) : null;
    }

    public void signOut() {
        prefs.edit().putBoolean("signed_in", false).apply();
    }
}
