/*
 * Rebuilds MainActivity from the launcher intent several times in each test, moving the simulated
 * clock between launches, and counts the dialogs shown to pin down when the rate prompt appears
 * and what its buttons do. Because every launch is a new activity, the launch count and the time
 * of the first launch must persist between them.
 */
package com.welnorex.unplugalarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

// The rate prompt, shown from MainActivity's start.
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each setup() runs a full start of a new activity and counts as one launch; only the last
     * activity is returned.
     */
    private MainActivity launch(int times) {
        MainActivity activity = null;
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (int i = 0; i < times; i++) {
            activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        }
        return activity;
    }

    /**
     * ShadowDialog lists every dialog shown during the test, so this is a running total.
     */
    private static int prompts() {
        return ShadowDialog.getShownDialogs().size();
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateOpensTheStorePageOfThePackageAndNeverAsksAgain() {
        // Six launches, then the seventh three days later: both the count and the wait are met, so
        // the prompt shows.
        launch(6);
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        MainActivity activity = launch(1);
        assertEquals(1, prompts());

        answer(AlertDialog.BUTTON_POSITIVE);

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.welnorex.unplugalarm", store.getDataString());
        // Rating ends it: thirty days and ten launches later the total is still 1.
        ShadowSystemClock.advanceBy(Duration.ofDays(30));
        launch(10);
        assertEquals(1, prompts());
    }

    @Test
    public void promptWaitsForSevenLaunchesAndThreeDays_laterStartsTheWaitOver() {
        launch(7);
        // Seven launches are already done, but one minute short of three days the eighth launch
        // shows nothing.
        ShadowSystemClock.advanceBy(Duration.ofDays(3).minusMinutes(1));
        launch(1);
        assertEquals(0, prompts());
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        MainActivity activity = launch(1);
        assertEquals(1, prompts());

        answer(AlertDialog.BUTTON_NEUTRAL);

        assertNull(shadowOf(activity).getNextStartedActivity());
        // The neutral button restarts both counts: with three days already passed, six launches
        // add nothing and the seventh brings prompt 2.
        ShadowSystemClock.advanceBy(Duration.ofDays(3));
        launch(6);
        assertEquals(1, prompts());
        launch(1);
        assertEquals(2, prompts());
    }
}
