/*
 * Robolectric tests that open the follow-us dialog from the main activity's options menu. They
 * check the dialog's themed background, the fade-in of its four cards, the view intent each web
 * card starts, and the toast one card shows instead of starting anything. setUp builds a fresh
 * activity for each test and resets the shared static theme fields. It then drops intents queued
 * during startup, so getNextStartedActivity sees only intents caused by card clicks.
 */
package com.evterex.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;

import com.evterex.musicplayer.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/**
 * The Follow us dialog, opened from the main screen's options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowUsTest {
    /**
     * Card view ids that both alpha loops walk; only three of them are clicked through openedBy,
     * and the fourth is covered by gplusCardOnlyShowsToast.
     */
    private static final int[] CARDS = {R.id.fb_follow_button, R.id.twitter_follow_button,
            R.id.gplus_follow_button, R.id.www_follow_button};

    private MainActivity activity;

    @Before
    public void setUp() {
        // Installed before buildActivity, whose setup() drives the activity through create, start
        // and resume.
        Host.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The theme statics are read when the dialog opens, not when the activity is built, so a
        // test can still change them before openFollowUs, as glossThemeUsesGreyBackground does.
        ThemeSettings.themeIndex = 0;
        ThemeSettings.themeColor = Color.BLUE;
        // Without this, an intent started during activity startup could be returned by openedBy,
        // or make the assertNull in gplusCardOnlyShowsToast fail.
        shadowOf(activity).clearNextStartedActivities();
    }

    private Dialog openFollowUs() {
        // Fails the test at once if the menu click is not handled, rather than later on a stale or
        // null dialog.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_follow_us));
        // Relies on the menu action being the last thing to show a dialog.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Clicks one card and returns the data URI of the next started activity after checking it is
     * ACTION_VIEW; if the click starts nothing, started is null and the test fails with a
     * NullPointerException.
     */
    private Uri openedBy(Dialog dialog, int card) {
        dialog.findViewById(card).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getData();
    }

    @Test
    public void cardsFadeInAndOpenTheirAddresses() {
        Dialog dialog = openFollowUs();
        assertTrue(dialog.isShowing());
        assertEquals(Color.BLUE, ((ColorDrawable) dialog.findViewById(R.id.follow_us_outer).getBackground()).getColor());
        for (int card : CARDS) {
            // Right after showing, every card is fully transparent; the delta of 0 demands an
            // exact match.
            assertEquals(0f, dialog.findViewById(card).getAlpha(), 0f);
        }
        // Advancing the main looper clock by one second lets the fade animations finish, after
        // which every card must be exactly opaque.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int card : CARDS) {
            assertEquals(1f, dialog.findViewById(card).getAlpha(), 0f);
        }

        assertEquals("https://www.facebook.com/Sample-App-1000000000000000/",
                openedBy(dialog, R.id.fb_follow_button).toString());
        assertEquals("https://twitter.com/sampleapp", openedBy(dialog, R.id.twitter_follow_button).toString());
        assertEquals("http://www.sample-app.example/home", openedBy(dialog, R.id.www_follow_button).toString());
    }

    @Test
    public void gplusCardOnlyShowsToast() {
        openFollowUs().findViewById(R.id.gplus_follow_button).performClick();
        assertEquals("Sorry, Please try next time", ShadowToast.getTextOfLatestToast());
        // Null means this click queued no activity at all, not even a browser view.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void glossThemeUsesGreyBackground() {
        // Index 2 is set before opening, and the dialog then uses a fixed grey instead of the
        // theme colour set in setUp.
        ThemeSettings.themeIndex = 2;
        Dialog dialog = openFollowUs();
        assertEquals(Color.parseColor("#3D3D3D"),
                ((ColorDrawable) dialog.findViewById(R.id.follow_us_outer).getBackground()).getColor());
    }
}
