/**
 * Stand-in for Firebase Auth's ID-token result (see FirebaseUser): none is ever issued here.
 */
package com.google.firebase.auth;

public abstract class GetTokenResult {
    public abstract String getToken();
}
