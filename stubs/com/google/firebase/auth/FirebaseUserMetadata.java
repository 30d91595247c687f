package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's account timestamps (see FirebaseUser): members the app calls only.
 */
public interface FirebaseUserMetadata {
    long getLastSignInTimestamp();

    long getCreationTimestamp();
}
