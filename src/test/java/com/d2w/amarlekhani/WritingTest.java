/*
 * Tests the writing screen opened from home. The first test picks a cover through the chooser
 * result, fills in a category, title and content, posts, and waits for the upload to finish. It
 * then checks the cleared form, the post fields, the index entries by day and by user, and that
 * the cover served over HTTP matches the bytes the screen uploaded. The second test checks that
 * incomplete entries stop with a toast and write nothing.
 */
package com.d2w.amarlekhani;

import static com.d2w.amarlekhani.Support.UID;
import static com.d2w.amarlekhani.Support.idle;
import static com.d2w.amarlekhani.Support.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WritingTest {
    writing screen;

    @Before
    public void start() throws Exception {
        Support.freshDatabase();
        Main2Activity home = Support.home();
        // The intent from home's write button is used to build the writing screen.
        home.findViewById(R.id.wbtn).performClick();
        screen = Robolectric.buildActivity(writing.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private void fill(int category, String title, String content) {
        ((Spinner) screen.findViewById(R.id.spin)).setSelection(category);
        // Idling lets the spinner's selection callback run before the text is set.
        idle();
        ((EditText) screen.findViewById(R.id.edittit)).setText(title);
        ((EditText) screen.findViewById(R.id.editcont)).setText(content);
    }

    @Test
    public void postUploadsCoverAndWritesStory() throws Exception {
        screen.findViewById(R.id.cvbtn).performClick();
        // The cover button must ask for a result with request code 1 through a chooser.
        ShadowActivity.IntentForResult chooser = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Registers PNG bytes for the picked content address, so the screen can read the image
        // from it.
        shadowOf(screen.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // Delivering the result makes the chosen cover visible.
        shadowOf(screen).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cvimg).getVisibility());

        // Category 1 is adventure, because position 0 of this spinner is a prompt.
        fill(1, "Nodir Gaan", "Ek je chhilo raja, tar chhilo ek nodi.");
        screen.findViewById(R.id.pbtn).performClick();
        // A progress dialog shows while the upload runs.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Gives the JIT time to compile the background wait loop before the upload listener runs.
        Thread.sleep(500);
        // The test takes the post button's re-enabling as the sign that the upload has finished.
        Support.settle(() -> screen.findViewById(R.id.pbtn).isEnabled());

        assertEquals("Upload Successful !!!", ShadowToast.getTextOfLatestToast());
        assertEquals("", ((EditText) screen.findViewById(R.id.edittit)).getText().toString());
        assertEquals("", ((EditText) screen.findViewById(R.id.editcont)).getText().toString());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        Map<?, ?> posts = (Map<?, ?>) value("amarL/adventure/posts");
        assertEquals(1, posts.size());
        // The post key is generated, so it is taken from the single child.
        String id = (String) posts.keySet().iterator().next();
        Map<?, ?> post = (Map<?, ?>) posts.get(id);
        assertEquals("Nodir Gaan", post.get("title"));
        assertEquals("Ek je chhilo raja, tar chhilo ek nodi.", post.get("content"));
        assertEquals(0L, post.get("likecount"));
        // The day key is two-digit day, two-digit month and four-digit year, computed at check
        // time.
        String day = new SimpleDateFormat("ddMMyyyy").format(new Date());
        assertEquals(UID, value("amarL/timewise/" + day + "/" + id));
        assertEquals("adventure", value("amarL/users/" + UID + "/posts/" + id));

        URL cover = new URL((String) post.get("imageurl"));
        // The cover address points at the local host, under coverurl/<day>/.
        assertEquals("127.0.0.1", cover.getHost());
        assertTrue(cover.getPath().startsWith("/coverurl/" + day + "/"));
        HttpURLConnection connection = (HttpURLConnection) cover.openConnection();
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            for (int b; (b = in.read()) != -1; ) served.write(b);
        }
        // The bytes the screen kept must equal what the server sends back.
        assertArrayEquals(screen.imageBytes, served.toByteArray());
    }

    @Test
    public void incompleteStoryWritesNothing() {
        // No cover is chosen anywhere in this test, so every try lacks one; the first also has the
        // shorter title and the second the prompt category.
        fill(1, "Nodir", "Ek je chhilo raja, tar chhilo ek nodi.");
        screen.findViewById(R.id.pbtn).performClick();
        assertEquals("Story not completed...", ShadowToast.getTextOfLatestToast());
        fill(0, "Nodir Gaan", "Ek je chhilo raja, tar chhilo ek nodi.");
        screen.findViewById(R.id.pbtn).performClick();
        assertEquals("Story not completed...", ShadowToast.getTextOfLatestToast());
        // No cover chosen.
        fill(1, "Nodir Gaan", "Ek je chhilo raja, tar chhilo ek nodi.");
        screen.findViewById(R.id.pbtn).performClick();
        assertEquals("Story not completed...", ShadowToast.getTextOfLatestToast());
        idle();
        // No progress dialog was ever shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Neither the category nor the day index received any data.
        assertNull(value("amarL/adventure"));
        assertNull(value("amarL/timewise"));
    }
}
