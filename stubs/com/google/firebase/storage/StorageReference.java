/*
 * Stand-in for Firebase Storage: a path into FirebaseStorage's in-memory files.
 */
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class StorageReference {
    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(storage, path + "/" + pathString);
    }

    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        storage.files.put(path, bytes.clone());
        // Already complete when returned; a Firebase upload runs in the background.
        return Tasks.forResult(new UploadTask.TaskSnapshot(this));
    }

    public Task<Uri> getDownloadUrl() {
        if (!storage.files.containsKey(path)) {
            // Fails with IOException, where Firebase gives a StorageException.
            return Tasks.forException(new IOException("Object does not exist at location: " + path));
        }
        try {
            return Tasks.forResult(Uri.parse(storage.url(path)));
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }
}
