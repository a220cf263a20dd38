/*
 * Runs the log upload and the device-log report against the local server and checks the results
 * through toasts, the server's /standin/state dump and the file system. Logs are plain files
 * tagged with extended attributes through XAttrNative, and the upload copies those tags into the
 * records the server keeps. Uploaded files move to the external MI-LAB folder, where the oldest
 * are trimmed to the key_storage limit. Network conditions are set per test, through
 * StandIn.wifiConnected or by calling the registered network callbacks.
 */
package net.syvitor.milab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;

import androidx.navigation.Navigation;
import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Log upload and device-log report, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uploaded logs move here and the storage limit applies here; it also holds the StatusLogcat
     * folder the report sends.
     */
    private final File external = new File(Environment.getExternalStorageDirectory(), "MI-LAB");

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        StandIn.await();
    }

    /**
     * The varargs are name, value pairs, set in order as extended attributes on the new file.
     */
    private static File log(File dir, String name, String content, String... xattrs) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), content.getBytes());
        for (int i = 0; i < xattrs.length; i += 2) XAttrNative.setxattr(f.getPath(), xattrs[i], xattrs[i + 1]);
        return f;
    }

    private static String toast() {
        // String.valueOf turns a missing toast into "null", so the startsWith and equals checks
        // don't throw.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadsTaskAndCellularLogsMovesThemOutAndTrimsTheOldest() throws Exception {
        // The nanoTime suffix makes roundinfo unique, so the state dump of a shared server is
        // matched against this run only.
        String round = "SpeedCheck_robo_op_" + System.nanoTime();
        log(new File(app.getFilesDir(), "MILab/SpeedCheck/log"), "task.log", "task run",
                "user.roundinfo", round, "user.taskversion", "3");
        log(new File(app.getFilesDir(), "SyviTor/Plugins/LightDiag/log/SpeedCheck"), "diag.log", "cell run",
                "user.roundinfo", round, "user.pluginversion", "2", "user.model", "robo", "user.operator", "op");
        external.mkdirs();
        File old = new File(external, "old.log");
        try (RandomAccessFile big = new RandomAccessFile(old, "rw")) {
            // 2560 × 1024 = 2,621,440 bytes, dated a day back, is more than key_storage "1" allows
            // (1 MB), so as the oldest file it is removed.
            big.setLength(2560 * 1024);
        }
        old.setLastModified(System.currentTimeMillis() - 86_400_000L);
        // monitor_device on makes the upload record its steps in StatusVariable.UploadStatus,
        // checked at the end.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("key_storage", "1").putBoolean("monitor_device", true).commit();
        StandIn.wifiConnected();

        StandIn.startMain();   // uploads on resume
        StandIn.idleUntil(() -> toast().startsWith("Uploading finished"));
        assertEquals("Uploading finished: 1 cellular log(s) and 1 task log(s). Fail to upload: 0 cellular log(s) and 0 task log(s).", toast());
        String state = StandIn.state();
        // The server records task "1", the id of the task whose folder holds the log, and an empty
        // created_by after reset.
        assertTrue(state.contains("{\"created_by\":\"\",\"logfile\":\"task.log\",\"roundinfo\":\"" + round + "\",\"task\":\"1\",\"taskversion\":\"3\",\"content\":\"task run\"}"));
        assertTrue(state.contains("\"logfile\":\"diag.log\",\"model\":\"robo\",\"operator\":\"op\",\"plugin\":\"1\",\"pluginversion\":\"2\",\"roundinfo\":\"" + round + "\",\"task\":\"1\""));
        assertTrue(new File(external, "task.log").exists());
        assertTrue(new File(external, "diag.log").exists());
        assertFalse("oldest file trimmed to the 1 MB limit", old.exists());
        // The uploaded task log no longer stays in the app's internal folder.
        assertFalse(new File(app.getFilesDir(), "MILab/SpeedCheck/log/task.log").exists());
        StringBuilder statuses = new StringBuilder();   // what the device monitor reports
        for (org.json.JSONObject status : StatusVariable.UploadStatus) statuses.append(status.getString("name")).append(' ');
        // The monitor saw check, uploading and complete, in that order.
        assertEquals("check uploading complete ", statuses.toString());
    }

    @Test
    public void withoutWifiItAbortsAndLosingWifiCancelsTheRetries() throws Exception {
        // An empty log the server refuses, so the upload keeps retrying it.
        File refused = log(new File(app.getFilesDir(), "MILab/SpeedCheck/log"), "empty.log", "", "user.taskversion", "3");
        StandIn.startMain();   // the host reports no Wi-Fi
        assertEquals("Uploading aborted, no Wi-Fi connection.", toast());

        StandIn.wifiConnected();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.sleep(2000);   // the server refuses the empty file, which is retried every 5 s
        assertEquals("Uploading aborted, no Wi-Fi connection.", toast());   // still retrying
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        // Turning Wi-Fi off cancels the retries, and the refused file stays.
        wifi.setWifiEnabled(false);
        StandIn.idleUntil(() -> toast().startsWith("Uploading is cancelled"));
        assertTrue(refused.exists());
    }

    @Test
    public void unlistedTasksAndUnreadableListsEndThePassAndACellularNetworkStopsTheRetries() throws Exception {
        // Ghost isn't in the server's task list, so its log is skipped without retries and stays
        // in place.
        File ghost = log(new File(app.getFilesDir(), "MILab/Ghost/log"), "ghost.log", "x", "user.roundinfo", "r", "user.taskversion", "1");
        StandIn.wifiConnected();
        StandIn.startMain();
        StandIn.idleUntil(() -> toast().equals("No logs for uploading."));   // the server lists no Ghost: not retried
        assertTrue(ghost.exists());

        // The server now answers /alltaskjson with status 200 and a body that isn't JSON.
        StandIn.get("/standin/fail?path=/alltaskjson&code=200");   // a page that is not JSON
        // The old toast is cleared so the wait below sees only the new pass's toast.
        ShadowToast.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.idleUntil(() -> toast().equals("No logs for uploading."));
        // The pass ends with the busy flag cleared, so later passes aren't blocked.
        assertFalse(StatusVariable.uploadBusy);

        File refused = log(new File(app.getFilesDir(), "MILab/SpeedCheck/log"), "empty.log", "", "user.taskversion", "3");
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(1000);   // retrying the refused file
        // the default network becomes cellular, where uploads are off
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A separate network with id 2, given only the cellular transport.
        android.net.Network cellular = org.robolectric.shadows.ShadowNetwork.newInstance(2);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cellular, caps);
        // Each registered callback is told by hand that the cellular network is available.
        for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onAvailable(cellular);
        StandIn.idleUntil(() -> toast().startsWith("Uploading is cancelled"));
        assertTrue(refused.exists());
    }

    @Test
    public void reportsAnIssueWithTheLogcatFilesOrItsTextAlone() throws Exception {
        File logcat = new File(external, "StatusLogcat");
        // The report sends every file in StatusLogcat.
        log(logcat, "20261215-1000_UTC0.txt", "E crash");
        // The stored device id becomes the server's device_id and the prefix of the uploaded file
        // name.
        app.getSharedPreferences("DeviceInfo", 0).edit().putString("id", "device-test").commit();
        MainActivity main = StandIn.startMain();
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.panel_report);
        shadowOf(Looper.getMainLooper()).idle();
        // The report form sits two navigation hosts deep, so the primary fragment is taken at both
        // levels.
        android.view.View form = main.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getPrimaryNavigationFragment().getView();

        String issue = "crash" + System.nanoTime();
        ((EditText) form.findViewById(R.id.issue)).setText(issue);
        form.findViewById(R.id.send_report).performClick();
        StandIn.idleUntil(() -> StandIn.dialogText().contains("Finish reporting issue"));
        // A reported file is deleted from StatusLogcat.
        assertEquals(0, logcat.list().length);
        assertTrue(StandIn.state().contains("{\"created_by\":\"\",\"description\":\"--\",\"device_id\":\"device-test\",\"issue\":\"" + issue
                + "\",\"logfile\":\"device-test_20261215-1000_UTC0.txt\",\"content\":\"E crash\"}"));

        ((EditText) form.findViewById(R.id.issue)).setText("");
        form.findViewById(R.id.send_report).performClick();
        // With an empty issue text the report is refused and nothing is sent.
        StandIn.idleUntil(() -> StandIn.dialogText().contains("No issue to be reported"));

        log(logcat, "empty.txt", "");   // the server refuses an empty file, which stays
        form.findViewById(R.id.send_report).performClick();
        StandIn.idleUntil(() -> StandIn.dialogText().contains("Fail to report issue. Please try again later."));
        // The refused file is kept for a later try.
        assertEquals(1, logcat.list().length);
    }
}
