/**
 * Stand-in for Firebase Auth's sign-in credential (see FirebaseAuth): none is ever issued here.
 */
package com.google.firebase.auth;

public abstract class AuthCredential {
}
