/**
 * Stand-in for Firebase Auth's sign-in outcome (see FirebaseAuth): none is ever produced here.
 */
package com.google.firebase.auth;

public interface AuthResult {
}
