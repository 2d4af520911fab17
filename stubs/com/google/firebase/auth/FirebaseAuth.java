// Stand-in for Firebase Auth (a sign-in service that can't be had here): accounts live in memory.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.Nullable;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String> passwords = new HashMap<>(); // email -> password
    private static final Map<String, String> uids = new HashMap<>();      // email -> uid
    private static volatile String currentUid;
    private static boolean failNextSignIn;

    private interface Attempt {
        String run() throws Exception; // the uid to sign in
    }

    private FirebaseAuth() {}

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    // Only tests call this: forgets every account and signs out.
    public static synchronized void resetForTests() {
        passwords.clear();
        uids.clear();
        currentUid = null;
        failNextSignIn = false;
    }

    // Only tests call this: the next sign-in fails, as it would on a network error.
    public static synchronized void failNextSignInForTests() {
        failNextSignIn = true;
    }

    @Nullable
    public String getUid() {
        return currentUid;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        return later(() -> {
            // Any string passes as the email here, with no check of its form, whereas Firebase
            // Auth fails a badly formatted address.
            if (passwords.containsKey(email)) throw new Exception("The email address is already in use.");
            if (password.length() < 6) throw new Exception("The password must be at least 6 characters.");
            String uid = newUid();
            passwords.put(email, password);
            uids.put(email, uid);
            return uid;
        });
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return later(() -> {
            if (failNextSignIn) {
                failNextSignIn = false;
                throw new Exception("A network error has occurred.");
            }
            if (!passwords.containsKey(email)) throw new Exception("There is no account with this email address.");
            if (!passwords.get(email).equals(password)) throw new Exception("The password is wrong.");
            return uids.get(email);
        });
    }

    public void signOut() {
        currentUid = null;
    }

    // Runs the attempt later on the main thread; on success its uid becomes the signed-in one.
    private static Task<AuthResult> later(Attempt attempt) {
        TaskCompletionSource<AuthResult> result = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            String uid;
            synchronized (FirebaseAuth.class) {
                try {
                    uid = attempt.run();
                } catch (Exception e) {
                    result.setException(e);
                    return;
                }
                currentUid = uid;
            }
            result.setResult(new AuthResult(new FirebaseUser(uid)));
        });
        return result.getTask();
    }

    private static String newUid() {
        StringBuilder uid = new StringBuilder();
        for (int i = 0; i < 28; i++) uid.append(UID_CHARS.charAt(RANDOM.nextInt(UID_CHARS.length())));
        return uid.toString();
    }
}
