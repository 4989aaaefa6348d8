/*
 * Tests profile, the first screen, which checks whether the signed-in user already has a username.
 * A new user stays until a non-blank name is saved, and home then opens. A user with a stored name
 * is sent home at once, and the name is kept in default shared preferences. The two policy buttons
 * each open a view intent.
 */
package com.d2w.amarlekhani;

import static com.d2w.amarlekhani.Support.UID;
import static com.d2w.amarlekhani.Support.idle;
import static com.d2w.amarlekhani.Support.put;
import static com.d2w.amarlekhani.Support.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    profile screen;

    @Before
    public void start() throws Exception {
        Support.freshDatabase();
    }

    private void open() {
        screen = Robolectric.buildActivity(profile.class).setup().get();
        // Idling lets the username read answer before a test looks at what was started.
        idle();
    }

    @Test
    public void newUserSavesNameAndBlankNameIsRefused() {
        open();
        // No name is stored, so nothing is started yet.
        assertNull(shadowOf(screen).getNextStartedActivity());

        ((EditText) screen.findViewById(R.id.user)).setText("   ");
        // A name of only spaces counts as blank: it is refused with a toast, no screen starts and
        // nothing is written.
        screen.findViewById(R.id.ubtn).performClick();
        assertEquals("Give a valid username", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertNull(value("amarL/users/" + UID));

        ((EditText) screen.findViewById(R.id.user)).setText("Rina");
        screen.findViewById(R.id.ubtn).performClick();
        // A real name is written under the user, and then home opens.
        assertEquals("Rina", value("amarL/users/" + UID + "/username"));
        assertEquals(Main2Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void userWithNameGoesHome() {
        put("amarL/users/" + UID + "/username", "Rina");
        open();
        assertEquals(Main2Activity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The name is also kept locally under the key username.
        assertEquals("Rina", PreferenceManager.getDefaultSharedPreferences(screen).getString("username", null));
    }

    @Test
    public void policyLinksOpenTheirAddresses() {
        open();
        screen.findViewById(R.id.pp).performClick();
        Intent privacy = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        // Each button's address is checked exactly, along with the view action.
        assertEquals("https://policies.example/privacy", privacy.getDataString());
        screen.findViewById(R.id.tc).performClick();
        Intent terms = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://policies.example/terms", terms.getDataString());
    }
}
