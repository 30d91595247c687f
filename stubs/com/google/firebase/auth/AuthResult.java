package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's sign-in outcome (see FirebaseAuth): none is ever produced here.
 */
public interface AuthResult {
}
