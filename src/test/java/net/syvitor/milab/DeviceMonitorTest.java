/*
 * Tests turn the monitor setting on through the settings screen, then play Android's part by
 * building StatusUpdate with the intent that was started. From there they check what reaches
 * StandIn: the reports, and the effects of queued commands as started activities and sent
 * broadcasts. Logcat writers are counted as real child processes of this JVM through pgrep, so the
 * host must provide pgrep.
 */
package net.syvitor.milab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/** Device monitor: the setting, the reports, the remote commands and the logcat writer. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMonitorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        StandIn.await();
    }

    /** The logcat writers this test's process runs. */
    private static int logcats() throws Exception {
        // -P limits the match to children of this JVM and -x to processes named exactly logcat;
        // pgrep prints one pid per line.
        Process p = new ProcessBuilder("pgrep", "-x", "-P", String.valueOf(ProcessHandle.current().pid()), "logcat").start();
        String pids = new String(p.getInputStream().readAllBytes()).trim();
        p.waitFor();
        // Empty output counts as zero, because splitting "" would yield one empty element and
        // count as one.
        return pids.isEmpty() ? 0 : pids.split("\n").length;
    }

    private static String lastBroadcast(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Returns the action of the most recent broadcast the app sent; it assumes at least one
        // has been sent.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void theSettingStartsAMonitorThatReportsAndCarriesOutCommands() throws Exception {
        new SharedPreferencesManager(app).readLocalPreferences();
        StandIn.startMain();
        SettingsActivityX settings = Robolectric.buildActivity(SettingsActivityX.class).setup().get();
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        ((SwitchPreferenceCompat) screen.findPreference("monitor_device")).performClick();
        // Clicking the switch only requests the service; Robolectric records the intent without
        // running the service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StatusUpdate.class.getName(), started.getComponent().getClassName());

        // the host's part: Android runs the service it was asked to start, and reports the battery
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 160).putExtra(BatteryManager.EXTRA_SCALE, 200));
        ServiceController<StatusUpdate> service = Robolectric.buildService(StatusUpdate.class, started).create().startCommand(0, 1);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // The first report has gone through once the id from the server's reply is stored in
        // DeviceInfo.
        StandIn.idleUntil(() -> !app.getSharedPreferences("DeviceInfo", 0).getString("id", "").isEmpty());
        String device = app.getSharedPreferences("DeviceInfo", 0).getString("id", "");

        String status = "running" + System.nanoTime();
        // A unique status value lets the test find the one report that carried this broadcast.
        app.sendBroadcast(new Intent("MILab.Status.Task").putExtra("app_id", "net.syvitor.speedcheck").putExtra("app_name", "SpeedCheck").putExtra("status", status));
        StandIn.idleUntil(() -> {
            try {
                return StandIn.state().contains(status);
            } catch (java.io.IOException e) {
                return false;
            }
        });
        String state = StandIn.state();
        // Takes the last report in the server state that starts with this device's id, and cuts it
        // just after its first "]}".
        String report = state.substring(state.lastIndexOf("{\"id\":\"" + device + "\""));
        JSONObject json = new JSONObject(report.substring(0, report.indexOf("]}") + 2));
        // The sticky battery broadcast, level 160 on scale 200, must appear in the report as 80.
        assertEquals(80, json.getInt("battery"));
        assertEquals(status, json.getJSONArray("statuses").getJSONObject(0).getString("status"));
        assertEquals("Task", json.getJSONArray("statuses").getJSONObject(0).getString("type"));

        // Three commands are queued for this device. The User broadcast then triggers a report,
        // and the reply to that report hands the commands back.
        StandIn.queue(device, "{\"command\":\"start\",\"task\":\"SpeedCheck\",\"tag\":\"remote1\"}");
        StandIn.queue(device, "{\"command\":\"stop\"}");
        StandIn.queue(device, "{\"command\":\"upload\"}");
        app.sendBroadcast(new Intent("MILab.Status.User"));
        StandIn.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), start.getComponent().getClassName());
        // SpeedCheck's task id is "1".
        assertEquals("1", start.getStringExtra("item_id"));
        assertEquals("remote1", start.getStringExtra("tag"));
        // The stop command leaves only a broadcast, somewhere among those sent.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "MILab.ItemDetailActivity.stopTask".equals(i.getAction())));
        assertEquals("the main screen is at front", "MILab.Status.RemoteUpload", lastBroadcast(app));

        // ItemDetailActivity presses start for a remote start, with the tag
        ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, start).setup().get();
        assertEquals("remote1", ((android.widget.TextView) detail.findViewById(R.id.input_tag)).getText().toString());
        // SpeedCheck is not installed here, so the remote start ends in the install dialog rather
        // than in a running task.
        assertTrue(StandIn.dialogText().contains("You must install SpeedCheck first!"));

        // a device-log report brackets itself with stopLogcat and startLogcat
        assertEquals(1, logcats());
        app.sendBroadcast(new Intent("MILab.Status.stopLogcat"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The pause gives the logcat process time to end or start before the pgrep count.
        Thread.sleep(300);
        assertEquals(0, logcats());
        app.sendBroadcast(new Intent("MILab.Status.startLogcat"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(300);
        assertEquals(1, logcats());

        ((SwitchPreferenceCompat) screen.findPreference("monitor_device")).performClick();
        // Turning the switch off calls stopService, which Robolectric records without carrying it
        // out, so the test destroys the service itself.
        assertEquals(StatusUpdate.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // onDestroy clears the flag that the settings screen checks before starting a new monitor.
        assertFalse(StatusVariable.startStatusMonitor);
        Thread.sleep(300);
        // Destroying the service must also end the logcat writer that it started.
        assertEquals(0, logcats());
    }

    @Test
    public void commandsForUnknownTasksAreSkippedAndUploadOpensTheMainScreenWhenNotAtFront() throws Exception {
        // The service is built but never created or started, so runCommand runs with no monitors
        // and no setup.
        StatusUpdate service = Robolectric.buildService(StatusUpdate.class).get();
        service.runCommand(new JSONObject("{\"command\":\"start\",\"task\":\"NoSuchTask\"}"));
        // An unknown task name is skipped with a log line; no activity is started.
        assertNull(shadowOf(app).getNextStartedActivity());
        service.runCommand(new JSONObject("{\"command\":\"upload\"}"));
        // Upload opens MainActivity when the main screen is not in front, instead of sending a
        // broadcast.
        Intent upload = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), upload.getComponent().getClassName());
        assertTrue(upload.getBooleanExtra("upload", false));
    }
}
