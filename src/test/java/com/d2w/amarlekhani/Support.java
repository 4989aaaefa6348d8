/*
 * Shared helpers for the Robolectric tests. Every test first calls freshDatabase, then seeds data
 * with put or putPost, reads it back with value, and runs queued callbacks with idle, or with
 * settle when a background thread must finish first. home opens profile for a user with a stored
 * name and builds the home screen from the intent profile starts. UID is read once from the
 * signed-in user.
 */
package com.d2w.amarlekhani;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.FirebaseStorage;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Shared steps of the tests: the database stand-in, the main looper, and the way in through profile. */
class Support {
    /**
     * Read when the class loads, so a current user must already be signed in by then.
     */
    static final String UID = FirebaseAuth.getInstance().getCurrentUser().getUid();

    /** A new, empty database stand-in, so no earlier test's data or listeners remain. */
    static void freshDatabase() throws Exception {
        // Works by reflection on a static field named instance; it throws NoSuchFieldException if
        // there is no such field.
        Field instance = FirebaseDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static void put(String path, Object value) {
        // setValue with null removes the node, which the tests use to delete a like count.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
    }

    static void putPost(String category, String id, String title, String content, long likes, String imageurl) {
        // Each field is a separate write; for example, putPost("ghost", "g1", ...) sets
        // amarL/ghost/posts/g1/title and the three sibling fields.
        String path = "amarL/" + category + "/posts/" + id + "/";
        put(path + "title", title);
        put(path + "content", content);
        put(path + "likecount", likes);
        put(path + "imageurl", imageurl);
    }

    static Object value(String path) {
        // A one-slot array lets the anonymous listener hand the value back; if the callback has
        // not run by the end of idle, null is returned, the same as for a missing node.
        final Object[] out = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                out[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return out[0];
    }

    /** A cover in the storage stand-in; returns its download address. */
    static String upload(String path, byte[] bytes) {
        StorageReference ref = FirebaseStorage.getInstance().getReference(path);
        ref.putBytes(bytes);
        // getResult is called without waiting, so the upload's download address must already be
        // available when it returns.
        return ref.getDownloadUrl().getResult().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background work goes on, until done says so. */
    static void settle(Callable<Boolean> done) throws Exception {
        // At most 1000 rounds with a 10 ms sleep each, so roughly 10 seconds plus idling, before
        // the test fails.
        for (int i = 0; i < 1000; i++) {
            idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The home screen, as profile opens it for a user who already has a name. */
    static Main2Activity home() {
        // A stored username makes profile go straight to home instead of asking for a name.
        put("amarL/users/" + UID + "/username", "Rina");
        profile start = Robolectric.buildActivity(profile.class).setup().get();
        idle();
        Intent intent = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(Main2Activity.class, intent).setup().get();
    }
}
