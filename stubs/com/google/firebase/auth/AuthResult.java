// Stand-in for a Firebase Auth result (the sign-in service can't be had here): the user just signed in.
package com.google.firebase.auth;

import org.jetbrains.annotations.Nullable;

public class AuthResult {
    private final FirebaseUser user;

    AuthResult(FirebaseUser user) {
        this.user = user;
    }

    @Nullable
    public FirebaseUser getUser() {
        return user;
    }
}
