/*
 * Drives the home screen under Robolectric with a fresh database. Setup stores two adventure posts
 * and one ghost post with small PNG covers, opens home through profile, and waits for the first
 * category's two rows. The tests then check row text and covers, expanding a row, switching
 * category, reporting through the dialog, toggling likes, a rebound row's live count, and the
 * story screen opened from a cover. Loading runs a background task, so checks that follow a load
 * go through settle, while plain database writes only need the main looper idled.
 */
package com.d2w.amarlekhani;

import static com.d2w.amarlekhani.Support.UID;
import static com.d2w.amarlekhani.Support.idle;
import static com.d2w.amarlekhani.Support.putPost;
import static com.d2w.amarlekhani.Support.settle;
import static com.d2w.amarlekhani.Support.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Seventeen words long, so the collapsed row shows only its first fifteen, which is the
     * preview browseShowsTheChosenCategory expects.
     */
    static final String LONG_STORY = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen";
    Main2Activity home;
    RecyclerView list;

    /** A 4x4 PNG cover in the storage stand-in. */
    static String cover(String name) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 bitmap, so assertRow can tell that a row's cover came from this upload by its
        // width of 4.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Support.upload("coverurl/test/" + name, png.toByteArray());
    }

    static void assertRow(View row, String title, String preview, String likes) {
        assertEquals(title, ((TextView) row.findViewById(R.id.textView)).getText().toString());
        assertEquals(preview, ((TextView) row.findViewById(R.id.content)).getText().toString());
        assertEquals(likes, ((TextView) row.findViewById(R.id.liketext)).getText().toString());
        // Only the width is compared, not pixels, so any 4-pixel-wide bitmap passes.
        assertEquals(4, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());
    }

    @Before
    public void start() throws Exception {
        Support.freshDatabase();
        putPost("adventure", "p1", "Pahar", LONG_STORY, 2, cover("p1"));
        putPost("adventure", "p2", "Samudra", "Dheu ar dheu.", 0, cover("p2"));
        putPost("ghost", "g1", "Bhoot", "Raat baro ta.", 5, cover("g1"));
        home = Support.home();
        list = home.findViewById(R.id.recyclerView);
        // Both adventure rows must be on screen before any test starts; settle keeps idling
        // because the covers load on a background task.
        settle(() -> list.getChildCount() == 2);
    }

    @Test
    public void browseShowsTheChosenCategory() throws Exception {
        assertRow(list.getChildAt(0), "Pahar", "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen", "2");
        assertRow(list.getChildAt(1), "Samudra", "Dheu ar dheu.", "0");
        View row = list.getChildAt(0);
        // Tapping the row expands it, showing the full text and the report button.
        row.findViewById(R.id.relativeLayout).performClick();
        assertEquals(LONG_STORY, ((TextView) row.findViewById(R.id.content)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rp).getVisibility());

        ((Spinner) home.findViewById(R.id.spin)).setSelection(4);
        // Position 4 is ghost, so only its single post should remain after the reload.
        settle(() -> list.getChildCount() == 1);
        assertRow(list.getChildAt(0), "Bhoot", "Raat baro ta.", "5");
    }

    @Test
    public void reportAsksThenWrites() {
        View row = list.getChildAt(0);
        row.findViewById(R.id.relativeLayout).performClick();
        row.findViewById(R.id.rp).performClick();
        // Declining first must write nothing, so the report node stays absent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(value("report"));
        row.findViewById(R.id.rp).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming stores the reporter's uid under the post id p1.
        assertEquals(UID, value("report/p1"));
        assertEquals("Reported Successfully!", ShadowToast.getTextOfLatestToast());
    }

    /** Taps like twice on likeButton, checking the post's liked entry, likecount and the shown count. */
    static void assertLikeToggles(View likeButton, TextView shown, String post, long likes) {
        likeButton.performClick();
        idle();
        // The liked entry sits at <post>/liked/<post id>/<uid>; for amarL/adventure/posts/p1 that
        // is amarL/adventure/posts/p1/liked/p1/<uid>.
        assertEquals("Local User", value(post + "/liked/" + post.substring(post.lastIndexOf('/') + 1) + "/" + UID));
        assertEquals(likes + 1, value(post + "/likecount"));
        assertEquals(String.valueOf(likes + 1), shown.getText().toString());
        likeButton.performClick();
        idle();
        // The second tap leaves no liked node at all and brings the count back to its start.
        assertNull(value(post + "/liked"));
        assertEquals(likes, value(post + "/likecount"));
        assertEquals(String.valueOf(likes), shown.getText().toString());
    }

    /** Binds one holder to row 0, then to row 1: only row 1's count reaches it, and a removed count leaves it be. */
    static void assertCountFollowsBoundRow(RecyclerView list, String first, String second, String count) {
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating and binding a holder by hand lets the same view be rebound, as scrolling would
        // do.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        Support.put(first + "/likecount", 9L);
        // Raising the first post's count to 9 checks that the earlier binding no longer reaches
        // the holder; removing the second post's count checks that a missing value leaves the
        // shown count as it was.
        Support.put(second + "/likecount", null);
        idle();
        assertEquals(count, ((TextView) holder.itemView.findViewById(R.id.liketext)).getText().toString());
    }

    @Test
    public void liveCountFollowsOnlyTheBoundPost() {
        // p2 shows 0, so the holder must still say 0 after p1 goes to 9 and p2's count is removed.
        assertCountFollowsBoundRow(list, "amarL/adventure/posts/p1", "amarL/adventure/posts/p2", "0");
    }

    @Test
    public void likeInListToggles() {
        View row = list.getChildAt(0);
        // p1 starts at 2 likes, so the toggle expects 3 and then 2.
        assertLikeToggles(row.findViewById(R.id.likeBtn), (TextView) row.findViewById(R.id.liketext), "amarL/adventure/posts/p1", 2);
    }

    @Test
    public void coverOpensOneStory() throws Exception {
        ((Spinner) home.findViewById(R.id.spin)).setSelection(4);
        // Also waits for the title, so the tap lands on the ghost row and not on a leftover
        // adventure row.
        settle(() -> list.getChildCount() == 1 && "Bhoot".equals(((TextView) list.getChildAt(0).findViewById(R.id.textView)).getText().toString()));
        list.getChildAt(0).findViewById(R.id.imageView).performClick();
        // The cover tap starts onepost; the test builds it from that same intent, so it gets
        // exactly the extras home put.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(onepost.class.getName(), intent.getComponent().getClassName());

        ActivityController<onepost> screen = Robolectric.buildActivity(onepost.class, intent).setup();
        final onepost story = screen.get();
        final ImageView picture = story.findViewById(R.id.pimage);
        // onepost loads the picture from the passed address in the background, so the test waits
        // for it.
        settle(() -> picture.getDrawable() != null);
        assertEquals(4, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        assertEquals("Bhoot", ((TextView) story.findViewById(R.id.ttext)).getText().toString());
        assertEquals("Raat baro ta.", ((TextView) story.findViewById(R.id.ctext)).getText().toString());
        assertEquals("5", ((TextView) story.findViewById(R.id.liketext)).getText().toString());
        assertLikeToggles(story.findViewById(R.id.likeBtn), (TextView) story.findViewById(R.id.liketext), "amarL/ghost/posts/g1", 5);
        // Removing the count must leave the shown 5 unchanged.
        Support.put("amarL/ghost/posts/g1/likecount", null);
        idle();
        screen.destroy();
        // After destroy, a new count must not reach the screen, which shows its listener is gone.
        Support.put("amarL/ghost/posts/g1/likecount", 9L);
        idle();
        assertEquals("5", ((TextView) story.findViewById(R.id.liketext)).getText().toString());
    }
}
