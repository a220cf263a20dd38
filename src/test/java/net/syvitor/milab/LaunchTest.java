package net.syvitor.milab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstRunShowsTermsAndAcceptOpensMainAsGuest() {
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        String[] asked = shadowOf(init).getLastRequestedPermission().requestedPermissions;
        int[] granted = new int[asked.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        init.onRequestPermissionsResult(shadowOf(init).getLastRequestedPermission().requestCode, asked, granted);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(PrivacyTerms.class.getName(), next.getComponent().getClassName());

        PrivacyTerms terms = Robolectric.buildActivity(PrivacyTerms.class, next).setup().get();
        terms.findViewById(R.id.term_btn).performClick();
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE)
                .getBoolean("termAccept", false));
        Intent main = shadowOf(terms).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("guest", ((TextView) mainActivity.findViewById(R.id.bar_user)).getText().toString());
    }
}
