/*
 * Tests the reward screen, opened from home's button. A user whose reward is 50 sees the prize
 * panel, and tapping the picture reveals the payment-mode spinner, the claim button and the
 * amount. Claiming with a mode chosen and confirmed records the claim, sets the reward to zero and
 * shows the blank picture. Claiming with no mode only shows a toast. A user with no reward sees
 * the blank picture.
 */
package com.d2w.amarlekhani;

import static com.d2w.amarlekhani.Support.UID;
import static com.d2w.amarlekhani.Support.idle;
import static com.d2w.amarlekhani.Support.put;
import static com.d2w.amarlekhani.Support.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RewardTest {

    @Before
    public void start() throws Exception {
        Support.freshDatabase();
    }

    private reward open() {
        Main2Activity home = Support.home();
        home.findViewById(R.id.rbtn).performClick();
        reward screen = Robolectric.buildActivity(reward.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Idling lets the reward read answer before visibility is checked.
        idle();
        return screen;
    }

    private reward openPrize() {
        // Stored as an int; the database hands whole numbers back as Long, hence 0L in the claim
        // check.
        put("amarL/users/" + UID + "/reward", 50);
        reward screen = open();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rel).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.blankimg).getVisibility());
        // Tapping the picture reveals the spinner and claim button and switches the picture to
        // ch2.
        screen.findViewById(R.id.rimg).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.spn).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.claim).getVisibility());
        assertEquals("Rs 50/-", ((TextView) screen.findViewById(R.id.rmain)).getText().toString());
        assertEquals(R.drawable.ch2, shadowOf(((ImageView) screen.findViewById(R.id.rimg)).getDrawable()).getCreatedFromResId());
        return screen;
    }

    @Test
    public void claimWithModeWritesClaim() {
        reward screen = openPrize();
        ((Spinner) screen.findViewById(R.id.spn)).setSelection(2);
        // Position 2 picks a mode; the claim written is that mode's name joined to the amount 50.
        idle();
        screen.findViewById(R.id.claim).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Paytm50", value("amarL/claim/" + UID));
        // The reward node is set to zero, not removed.
        assertEquals(0L, value("amarL/users/" + UID + "/reward"));
        assertEquals(View.GONE, screen.findViewById(R.id.rel).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.blankimg).getVisibility());
        assertEquals("Payment Will be Transferred within 3 business days !!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void claimWithoutModeAsksForOne() {
        reward screen = openPrize();
        // With the spinner still at its first position, claim stops before any dialog.
        screen.findViewById(R.id.claim).performClick();
        assertEquals("Kindly Choose A Payment Mode..", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Nothing is written under claim.
        assertNull(value("amarL/claim"));
    }

    @Test
    public void userWithoutRewardSeesBlank() {
        // There is no reward node for this user at all.
        reward screen = open();
        assertEquals(View.GONE, screen.findViewById(R.id.rel).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.blankimg).getVisibility());
    }
}
