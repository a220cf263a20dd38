/*
 * Drives the app's first screen through Robolectric: InitActivity asks for permissions, each test
 * answers that request, and the tests check which activity comes next. With terms not yet accepted
 * the path runs InitActivity, then PrivacyTerms, then MainActivity. With terms accepted it goes
 * straight to MainActivity, or to ItemDetailActivity when StatusVariable.runningTaskID is set, and
 * a denied permission finishes InitActivity.
 */
package net.syvitor.milab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        // Runs before every test so each one starts from the same StandIn state.
        StandIn.reset();
    }

    /** The host's part: answers InitActivity's permission request. */
    private static InitActivity launch(int answer) {
        // Builds InitActivity through setup(), which runs its lifecycle up to resumed, so its
        // permission request has already been made when the next line reads it.
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        String[] asked = shadowOf(init).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // The last permission asked carries the test's answer and every other one is granted, so a
        // denial closes the launch only through that last entry.
        results[asked.length - 1] = answer;
        // Android 11 and later deny background location when it is asked with the foreground one
        for (int i = 0; i < asked.length; i++)
            if (asked[i].equals(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION)) results[i] = PackageManager.PERMISSION_DENIED;
        // Replies with the same request code InitActivity used, so its callback matches the
        // request it made.
        init.onRequestPermissionsResult(shadowOf(init).getLastRequestedPermission().requestCode, asked, results);
        // Advances the main looper clock by two seconds so work InitActivity posts with a delay
        // runs before the caller checks the next activity.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        return init;
    }

    @Test
    public void laterRunsGoToMainOrToTheRunningTaskAndADenialCloses() {
        // Storing termAccept in DeviceInfo skips the terms screen, which the first-run test below
        // reaches by leaving it unset.
        RuntimeEnvironment.getApplication().getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE).edit().putBoolean("termAccept", true).commit();
        assertEquals(MainActivity.class.getName(), shadowOf(launch(PackageManager.PERMISSION_GRANTED)).getNextStartedActivity().getComponent().getClassName());

        // A set runningTaskID sends the launch to that task's detail screen instead of
        // MainActivity, with the id passed on as item_id.
        StatusVariable.runningTaskID = "2";   // the process already runs a task
        launch(PackageManager.PERMISSION_GRANTED);
        Intent running = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), running.getComponent().getClassName());
        assertEquals("2", running.getStringExtra("item_id"));

        // Only the last permission is denied here, and that alone makes InitActivity finish.
        assertTrue(launch(PackageManager.PERMISSION_DENIED).isFinishing());
    }

    @Test
    public void firstRunShowsTermsAndAcceptOpensMainAsGuest() {
        // With no termAccept stored, the granted launch opens PrivacyTerms rather than
        // MainActivity.
        InitActivity init = launch(PackageManager.PERMISSION_GRANTED);
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(PrivacyTerms.class.getName(), next.getComponent().getClassName());

        PrivacyTerms terms = Robolectric.buildActivity(PrivacyTerms.class, next).setup().get();
        // Clicking term_btn must both store termAccept in DeviceInfo and start MainActivity, the
        // same flag the later-runs test sets by hand.
        terms.findViewById(R.id.term_btn).performClick();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE)
                .getBoolean("termAccept", false));
        Intent main = shadowOf(terms).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("guest", ((TextView) mainActivity.findViewById(R.id.bar_user)).getText().toString());
    }
}
