/*
 * Stand-in for the Firebase Realtime Database client: a path into FirebaseDatabase's in-memory
 * tree.
 */
package com.google.firebase.database;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, path.isEmpty() ? pathString : path + "/" + pathString);
    }

    public void setValue(Object value) {
        // An object of a class is stored as is; Firebase turns it into a map.
        database.write(path, value);
    }

    public void removeValue() {
        database.write(path, null);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(path, listener, false);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(path, listener, true);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    /** Runs the handler on the main thread against the current value, as one step. */
    public void runTransaction(final Transaction.Handler handler) {
        // Runs the handler once; Firebase may rerun doTransaction off the main thread.
        FirebaseDatabase.onMain(new Runnable() {
            @Override
            public void run() {
                synchronized (database) {
                    Transaction.Result result = handler.doTransaction(new MutableData(database.read(path)));
                    if (result.success) {
                        database.write(path, result.data.getValue());
                    }
                    handler.onComplete(null, result.success, new DataSnapshot(path, database.read(path)));
                }
            }
        });
    }
}
