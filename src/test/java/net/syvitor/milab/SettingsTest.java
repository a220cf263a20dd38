/*
 * Opens the settings activity, takes its preference fragment from android.R.id.content and checks
 * that each key shows its default. It then changes two values and reads them from the default
 * SharedPreferences, the store the app's code reads.
 */
package net.syvitor.milab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        StandIn.reset();
    }

    @Test
    public void showsEveryKeyWithItsDefaultAndAChangeIsWhatTheCodeReads() {
        SettingsActivityX settings = Robolectric.buildActivity(SettingsActivityX.class).setup().get();
        // The fragment is found by the container android.R.id.content, where the activity is
        // expected to put it.
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(((SwitchPreferenceCompat) screen.findPreference("key_upload_auto")).isChecked());
        assertFalse(((SwitchPreferenceCompat) screen.findPreference("key_upload_cellular")).isChecked());
        assertFalse(((SwitchPreferenceCompat) screen.findPreference("monitor_device")).isChecked());
        assertFalse(((SwitchPreferenceCompat) screen.findPreference("use_external_tool")).isChecked());
        assertEquals("20000", ((EditTextPreference) screen.findPreference("key_storage")).getText());
        assertEquals("", ((EditTextPreference) screen.findPreference("external_tool_path")).getText());
        assertEquals(".dlf,.json", ((EditTextPreference) screen.findPreference("external_tool_suffixes")).getText());

        ((SwitchPreferenceCompat) screen.findPreference("use_external_tool")).performClick();
        ((EditTextPreference) screen.findPreference("key_storage")).setText("5");
        // The values are read from the default preferences rather than from the fragment. If the
        // write had not reached this store, the fallbacks (false and "20000") would fail both
        // assertions.
        android.content.SharedPreferences read = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertTrue(read.getBoolean("use_external_tool", false));
        assertEquals("5", read.getString("key_storage", "20000"));
    }
}
