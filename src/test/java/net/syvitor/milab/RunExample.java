/*
 * Walks the launch flow one screen at a time: the splash, the permission grant, the privacy terms
 * and the main screen. Each next activity is built from the Intent the previous screen started,
 * taken from Robolectric's started-activity record, so the steps must run in this order. Each
 * screen's visible texts are printed through StandIn.texts.
 */
package net.syvitor.milab;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The README's run example (mvn test -Dtest=RunExample): starts MILab from its launcher under
 * Robolectric, against the stand-in server, and prints what each screen shows. The only thing it
 * does itself is the host's part: answering the permission request.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        // Blocks until port 8000 accepts connections, so the later screens that fetch tasks find
        // the server running.
        StandIn.await();
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        show("Splash (InitActivity)", init);
        // Every permission the splash requested is granted and sent back with the same request
        // code, as a host would answer.
        String[] asked = shadowOf(init).getLastRequestedPermission().requestedPermissions;
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        init.onRequestPermissionsResult(shadowOf(init).getLastRequestedPermission().requestCode, asked, granted);
        // Advances the main looper by two seconds so the splash's delayed work runs and starts the
        // next screen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        Intent next = shadowOf(init).getNextStartedActivity();
        PrivacyTerms terms = Robolectric.buildActivity(PrivacyTerms.class, next).setup().get();
        show("Privacy terms (PrivacyTerms)", terms);
        System.out.println("-> pressing \"Accept\"");
        terms.findViewById(R.id.term_btn).performClick();

        next = shadowOf(terms).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The task list arrives in the background; the panel is opened only once ITEMS has
        // entries.
        StandIn.idleUntil(() -> !TaskContent.ITEMS.isEmpty());
        main.findViewById(R.id.bottom_panel).findViewById(R.id.panel_tasks).performClick();
        // The list is drawn after the click, so the test waits until the first task's name is on
        // screen before printing.
        StandIn.idleUntil(() -> StandIn.texts(main.getWindow().getDecorView()).contains(TaskContent.ITEMS.get(0).name));
        show("Main screen (MainActivity), all-tasks panel", main);
    }

    private static void show(String title, Activity activity) {
        System.out.println("===== " + title + " =====");
        System.out.print(StandIn.texts(activity.getWindow().getDecorView()));
    }
}
