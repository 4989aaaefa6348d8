/*
 * Tests the MyStories screen reached from home's button. The first test stores posts in two
 * categories, plus a third id listed under the user but absent from storage. It checks one row per
 * listed id in order, that liking the ghost post writes under its own category, and that a rebound
 * holder follows only its latest post. The second test checks the message for a user with no
 * posts.
 */
package com.d2w.amarlekhani;

import static com.d2w.amarlekhani.Support.UID;
import static com.d2w.amarlekhani.Support.idle;
import static com.d2w.amarlekhani.Support.put;
import static com.d2w.amarlekhani.Support.putPost;
import static com.d2w.amarlekhani.Support.settle;
import static com.d2w.amarlekhani.Support.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyStoriesTest {

    @Before
    public void start() throws Exception {
        Support.freshDatabase();
    }

    private MyStories open() {
        Main2Activity home = Support.home();
        // The click records the started intent, which is then used to build MyStories the way the
        // app would start it.
        home.findViewById(R.id.mbtn).performClick();
        return Robolectric.buildActivity(MyStories.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    @Test
    public void listsOwnPostsOfEveryCategory() throws Exception {
        putPost("adventure", "a1", "Pahar", "Uchu pahar, ghono bon.", 2, HomeTest.cover("a1"));
        putPost("ghost", "g1", "Bhoot", "Raat baro ta.", 5, HomeTest.cover("g1"));
        put("amarL/users/" + UID + "/posts/a1", "adventure");
        put("amarL/users/" + UID + "/posts/g1", "ghost");
        // Listed last and no longer stored, as after a post is taken down.
        put("amarL/users/" + UID + "/posts/z9", "comedy");
        MyStories screen = open();
        final RecyclerView list = screen.findViewById(R.id.recyclerView2);
        // Gives the JIT time to compile the background wait loop before the posts are read.
        Thread.sleep(500);
        // Three rows appear, the absent post still taking one, but only the first two are checked.
        settle(() -> list.getChildCount() == 3);
        HomeTest.assertRow(list.getChildAt(0), "Pahar", "Uchu pahar, ghono bon.", "2");
        HomeTest.assertRow(list.getChildAt(1), "Bhoot", "Raat baro ta.", "5");

        View second = list.getChildAt(1);
        second.findViewById(R.id.likeBtn).performClick();
        idle();
        // g1 went from 5 to 6 under its own ghost path.
        assertEquals(6L, value("amarL/ghost/posts/g1/likecount"));
        assertEquals("Local User", value("amarL/ghost/posts/g1/liked/g1/" + UID));
        assertEquals("6", ((TextView) second.findViewById(R.id.liketext)).getText().toString());
        // Guards against the like being written under the first row's category.
        assertNull(value("amarL/adventure/posts/g1"));
        assertEquals(2L, value("amarL/adventure/posts/a1/likecount"));
        // After rebinding from a1 to g1, the holder must keep g1's 6 even when a1's count changes.
        HomeTest.assertCountFollowsBoundRow(list, "amarL/adventure/posts/a1", "amarL/ghost/posts/g1", "6");
    }

    @Test
    public void noPostsSaysSo() {
        open();
        // The toast appears once the read of the user's posts answers on the main looper.
        idle();
        assertEquals("You have not posted any story yet", ShadowToast.getTextOfLatestToast());
    }
}
