// One place in the in-memory tree that replaces the Firebase Realtime Database (a server that can't be had here).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final List<String> path;

    DatabaseReference(List<String> path) {
        this.path = path;
    }

    List<String> path() {
        return path;
    }

    // Empty segments are ignored, so child("") is this same place.
    public DatabaseReference child(String path) {
        List<String> keys = new ArrayList<>(this.path);
        for (String key : path.split("/")) {
            if (!key.isEmpty()) keys.add(key);
        }
        return new DatabaseReference(keys);
    }

    public Task<Void> setValue(Object value) {
        return FirebaseDatabase.write(path, value);
    }

    public Task<Void> removeValue() {
        return FirebaseDatabase.write(path, null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(path, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(listener);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.listen(path, listener, true);
    }
}
