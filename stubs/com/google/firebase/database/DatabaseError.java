// Stand-in for the Firebase Realtime Database error: the in-process tree never cancels a listener, so none is made.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
