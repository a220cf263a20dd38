/*
 * Drives the task detail screen through a whole run against the local server. The install button
 * downloads the task's archive and opens the installer. The start button refuses an app that isn't
 * installed; otherwise it binds the task service and the logger, and a second click stops them and
 * runs the closure that writes tagged log files. installTaskApp plays Android's part by
 * registering the package and the binders that Robolectric returns from bindService, so it must
 * run before the start click. Each test resets the statics and waits for the server.
 */
package net.syvitor.milab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/** Task detail: install, start with the logger, stop, and the closure that collects the logs. */
@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        StandIn.await();
    }

    /** The host's part: the task app is installed and Android binds its service and the logger's. */
    private void installTaskApp(String applicationId) {
        PackageInfo info = new PackageInfo();
        info.packageName = applicationId;
        shadowOf(app.getPackageManager()).installPackage(info);
        // With false, unbindService doesn't call onServiceDisconnected on the app's connection, as
        // on a device.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);   // as Android does
        // The app binds to applicationId + ".MainService"; an intent naming that component gets
        // the test task app's binder.
        ComponentName task = new ComponentName(applicationId, applicationId + ".MainService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(task), task,
                Robolectric.setupService(net.syvitor.taskapp.MainService.class).onBind(null));
        // The logger is the app's own service; its binding is matched by the same explicit
        // component.
        Intent logger = new Intent(app, LightDiagRevealerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(logger, logger.getComponent(),
                Robolectric.setupService(LightDiagRevealerService.class).onBind(logger));
    }

    private static ItemDetailActivity open(String id) {
        return Robolectric.buildActivity(ItemDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ItemDetailActivity.class).putExtra("item_id", id)).setup().get();
    }

    private static String status(ItemDetailActivity detail) {
        return ((TextView) detail.findViewById(R.id.item_status)).getText().toString();
    }

    /**
     * Asserts that the directory exists and holds exactly one file, then returns that file.
     */
    private static File only(File dir) {
        File[] files = dir.listFiles();
        assertNotNull(dir + " missing", files);
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void installsStartsWithTheLoggerStopsAndCollectsTaggedLogs() throws Exception {
        StandIn.startMain();   // fetches the tasks and the plugin's config
        ItemDetailActivity detail = open("1");

        // extend_fab1 is the install action: it downloads the archive to files/MILab/temp.apk and
        // starts the installer with the provider's content URI.
        detail.findViewById(R.id.extend_fab1).performClick();
        StandIn.idleUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
        Intent installer = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals("content://net.syvitor.milab.provider/milab/temp.apk", installer.getData().toString());
        // A byte-for-byte match with the server's file, read relative to the working directory,
        // shows the download is complete.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/files/media/tasks/speedcheck.apk")),
                Files.readAllBytes(new File(detail.getFilesDir(), "MILab/temp.apk").toPath()));

        // Pressing start before the app is installed only shows the must-install dialog; nothing
        // is bound.
        detail.findViewById(R.id.extend_fab2).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(StandIn.dialogText().contains("You must install SpeedCheck first!"));
        ShadowDialog.getLatestDialog().dismiss();

        installTaskApp("net.syvitor.speedcheck");
        detail.findViewById(R.id.extend_fab2).performClick();
        // Advances the looper clock six seconds so the delayed steps of starting have run.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(status(detail), status(detail).contains("SyviTor started.\nSpeedCheck binded.\n"));
        assertEquals(1, StatusVariable.serviceRunning);
        // The up button is hidden while the task runs and returns after the stop.
        assertEquals("no up button while the task runs", 0, detail.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // a dead logger is restarted and the task keeps running
        detail.sendBroadcast(new Intent("MILab.ItemDetailActivity.MIdead"));
        // Split with limit -1 keeps the trailing empty piece, so n occurrences give n + 1 parts; 2
        // means the logger was started again after MIdead.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, status(detail).split("SyviTor started.", -1).length - 1);
        assertEquals(1, StatusVariable.serviceRunning);

        // The same button stops the running task.
        detail.findViewById(R.id.extend_fab2).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The closure works in the background, so the test waits for its final status line.
        StandIn.idleUntil(() -> status(detail).contains("Closure work done"));
        assertEquals(0, StatusVariable.serviceRunning);
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, detail.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        File taskLog = only(new File(detail.getFilesDir(), "MILab/SpeedCheck/log"));
        assertTrue(new String(Files.readAllBytes(taskLog.toPath())).contains("exited"));
        // The task log is tagged with roundinfo starting with the task name and with taskversion
        // "-1", the local version a task has until updateTaskLocalVersion runs.
        assertTrue(XAttrNative.getxattr(taskLog.getPath(), "user.roundinfo").startsWith("SpeedCheck_"));
        assertEquals("-1", XAttrNative.getxattr(taskLog.getPath(), "user.taskversion"));
        File cellular = new File(detail.getFilesDir(), "SyviTor/Plugins/LightDiag/log/SpeedCheck");
        File[] cellularLogs = cellular.listFiles();
        assertEquals(2, cellularLogs.length);   // one a logger run
        assertTrue(new String(Files.readAllBytes(cellularLogs[0].toPath())).contains("task = SpeedCheck"));
        assertEquals("2", XAttrNative.getxattr(cellularLogs[0].getPath(), "user.pluginversion"));
        // The second cellular log carries the task log's roundinfo, which ties both to one round.
        assertEquals(XAttrNative.getxattr(taskLog.getPath(), "user.roundinfo"), XAttrNative.getxattr(cellularLogs[1].getPath(), "user.roundinfo"));
        assertNotNull(XAttrNative.getxattr(cellularLogs[1].getPath(), "user.model"));
    }

    @Test
    public void aTaskAppThatFailsToExitIsStillClosedAndAClosedScreenLetsGoOfItsTask() throws Exception {
        StandIn.startMain();
        installTaskApp("net.syvitor.speedcheck");
        // The real test task-app binder, which the wrapper below delegates every call to except
        // exit.
        ITask taskApp = ITask.Stub.asInterface(Robolectric.setupService(net.syvitor.taskapp.MainService.class).onBind(null));
        ComponentName component = new ComponentName("net.syvitor.speedcheck", "net.syvitor.speedcheck.MainService");
        // Replaces the binding from installTaskApp with a wrapper whose exit throws
        // DeadObjectException; the stop must still reach "Closure work done".
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, new ITask.Stub() {
            public void register(IMILab callback) throws RemoteException { taskApp.register(callback); }
            public void run() throws RemoteException { taskApp.run(); }
            public void exit() throws RemoteException { throw new DeadObjectException(); }   // its process died
            public int getPid() { return 1; }
            public ITaskOutput getOutput() throws RemoteException { return taskApp.getOutput(); }
        });
        ItemDetailActivity detail = open("1");
        detail.findViewById(R.id.extend_fab2).performClick();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        detail.findViewById(R.id.extend_fab2).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        StandIn.idleUntil(() -> status(detail).contains("Closure work done"));
        assertEquals(0, StatusVariable.serviceRunning);

        // A second screen for the same task, started and then destroyed while its task runs.
        ActivityController<ItemDetailActivity> left = Robolectric.buildActivity(ItemDetailActivity.class,
                new Intent(app, ItemDetailActivity.class).putExtra("item_id", "1")).setup();
        left.get().findViewById(R.id.extend_fab2).performClick();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        left.destroy();
        // After destroy, no service connection is left bound and the stopTask receiver is gone.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("MILab.ItemDetailActivity.stopTask")).isEmpty());
    }

    @Test
    public void withoutThePluginConfigTheLoggerIsNotReady() throws Exception {
        // A task naming plugin "NoSuchPlugin", which the server has no config for.
        TaskContent.TaskItem item = new TaskContent.TaskItem("7", "VideoStream", "", "/t", "1", "net.syvitor.videostream", "NoSuchPlugin", "/p", "1", false);
        TaskContent.ITEMS.add(item);
        TaskContent.ITEM_MAP.put("7", item);
        installTaskApp("net.syvitor.videostream");
        ItemDetailActivity detail = open("7");
        detail.findViewById(R.id.extend_fab2).performClick();
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertTrue(StandIn.dialogText().contains("Diag_Revealer and Diag.cfg are not ready."));
        // The start stops at the not-ready dialog, so nothing reports "binded".
        assertTrue(!status(detail).contains("binded"));
    }
}
