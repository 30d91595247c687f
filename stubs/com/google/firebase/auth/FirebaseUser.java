/**
 * Stand-in for Firebase Auth's signed-in user: Firebase is not served here, and this build never
 * signs anyone in, so no user is ever handed out. Holds only the members the app calls.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public abstract class FirebaseUser {

    /** The user's ID token, fetched (or refreshed when forceRefresh is set) in the background. */
    public abstract Task<GetTokenResult> getIdToken(boolean forceRefresh);

    public abstract String getUid();

    public abstract boolean isAnonymous();

    public abstract String getDisplayName();

    public abstract String getEmail();

    public abstract String getProviderId();

    public abstract FirebaseUserMetadata getMetadata();
}
