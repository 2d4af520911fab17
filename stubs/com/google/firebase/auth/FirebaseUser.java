// Stand-in for a Firebase Auth user (the sign-in service can't be had here): it only holds the uid.
package com.google.firebase.auth;

public class FirebaseUser {
    final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }
}
