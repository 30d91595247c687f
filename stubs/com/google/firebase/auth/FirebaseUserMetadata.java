/**
 * Stand-in for Firebase Auth's account timestamps (see FirebaseUser): members the app calls only.
 */
package com.google.firebase.auth;

public interface FirebaseUserMetadata {
    long getLastSignInTimestamp();

    long getCreationTimestamp();
}
