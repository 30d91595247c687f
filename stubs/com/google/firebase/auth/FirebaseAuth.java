/**
 * Stand-in for Firebase Auth, which is not served here: a sign-in service is not rebuilt, so this
 * one never signs anyone in. There is no current user, and a credential sign-in never completes.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    /** Always null: nobody is signed in. */
    public FirebaseUser getCurrentUser() {
        return null;
    }

    /** A task that never completes, so its listeners never run. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return new TaskCompletionSource<AuthResult>().getTask();
    }
}
