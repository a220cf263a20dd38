/*
 * Puts the preference screen into the activity's content view. For as long as the activity lives,
 * it listens to the default shared preferences. Turning "monitor_device" on asks the application
 * to start the device monitor; turning it off stops the StatusUpdate service.
 */
package net.syvitor.milab;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

/**
 * Settings screen over the default shared preferences (res/xml/preferences.xml). Switching
 * "monitor_device" on starts the device monitor, off stops it.
 */
public class SettingsActivityX extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the fragment manager restores the fragment itself, so adding it again
        // here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(monitorListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistered here, so a destroyed activity no longer starts or stops the monitor.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(monitorListener);
    }

    /**
     * Held in a field because shared preferences keep their listeners only weakly; a listener that
     * nothing else references could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener monitorListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            if (!"monitor_device".equals(key)) return;
            if (prefs.getBoolean(key, false)) {
                // StatusUpdate sets startStatusMonitor while it runs, so switching the setting on
                // again does not start a second monitor.
                if (!StatusVariable.startStatusMonitor)
                    ((Valuestore) getApplication()).startMonitorDevice();
            } else {
                // Stopping the service runs its onDestroy, which stops the monitors and clears
                // startStatusMonitor.
                stopService(new Intent(getApplicationContext(), StatusUpdate.class));
            }
        }
    };

    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
        }
    }
}
