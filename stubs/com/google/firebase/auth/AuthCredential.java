package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's sign-in credential (see FirebaseAuth): none is ever issued here.
 */
public abstract class AuthCredential {
}
