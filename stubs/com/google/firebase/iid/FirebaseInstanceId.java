// Stand-in for the Firebase Instance ID push service: one push token per install, made on first use, no server.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {

    private final SharedPreferences prefs;

    private FirebaseInstanceId(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(ActivityThread.currentApplication()
                .getSharedPreferences("firebase_iid", Context.MODE_PRIVATE));
    }

    public String getToken() {
        String token = prefs.getString("token", null);
        if (token == null) {
            token = "token-" + UUID.randomUUID();
            prefs.edit().putString("token", token).apply();
        }
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(new InstanceIdResult(getToken()), null);
    }
}
