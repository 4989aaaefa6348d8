/*
 * Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): one user, always
 * signed in.
 */
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private final FirebaseUser user = new FirebaseUser("local-user", "Local User");

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /**
     * Never null here, unlike Firebase when nobody is signed in.
     */
    public FirebaseUser getCurrentUser() {
        return user;
    }
}
