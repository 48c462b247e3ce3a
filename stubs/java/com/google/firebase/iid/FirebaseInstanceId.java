/*
 * Stand-in for Firebase Instance ID, which needs Google's servers: only the members the app
 * calls. The token names this app instance for the push stand-in (the backend keeps the pushes
 * per token); it is made once per process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
