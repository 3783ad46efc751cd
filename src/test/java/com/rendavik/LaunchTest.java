/*
 * Tests the launch path. The splash screen starts MainActivity and finishes itself. MainActivity
 * then either sends a signed-out user to the login screen and finishes, or, for a signed-in user,
 * fills the home list from both backend lists and starts nothing else.
 */
package com.rendavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.rendavik.activity.LoginActivity;

import org.junit.Test;

/** LaunchAD, then MainActivity; signed out on to LoginActivity, signed in the home tab. */
public class LaunchTest extends AppTest {

    /**
     * Robolectric does not start activities itself, so the splash's started intent is captured,
     * the splash is waited on to finish, and that intent is replayed to build MainActivity.
     */
    private MainActivity launch() {
        LaunchAD splash = start(LaunchAD.class);
        Intent main = waitStarted(splash, MainActivity.class);
        waitFor(splash::isFinishing);
        return start(MainActivity.class, main);
    }

    @Test
    public void signedOutLandsOnLogin() {
        MainActivity main = launch();
        LoginActivity login = start(LoginActivity.class, started(main, LoginActivity.class));
        assertTrue(main.isFinishing());
        assertTrue(login.findViewById(R.id.et_phone).isShown());
        assertTrue(login.findViewById(R.id.et_pwd).isShown());
        assertTrue(login.findViewById(R.id.bt_log).isShown());
    }

    @Test
    public void signedInShowsHomeFilledFromBothLists() {
        signIn("1");
        MainActivity main = launch();
        // 10 shop goods (page 1) + 3 finance products
        waitFor(() -> rows(main, R.id.pull_lv).getCount() == 13);
        assertTrue(main.findViewById(R.id.pull_lv).isShown());
        // A null next intent shows the signed-in path neither redirects to login nor opens any
        // other screen.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
    }
}
