package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's ID-token result (see FirebaseUser): none is ever issued here.
 */
public abstract class GetTokenResult {
    public abstract String getToken();
}
