/*
 * Exercises the rules behind the task lists, the my-list, the cell map, the command runner, the
 * dialog types and the package-added receiver. Tasks are put straight into TaskContent's static
 * lists, written through SharedPreferencesManager or GetDeviceInfo, and read back. Every test
 * first calls StandIn.reset, because those lists are statics that Robolectric keeps from one test
 * to the next. In the last test the detail activity must be set up before the broadcast is sent,
 * since that activity is what registers the receiver.
 */
package net.syvitor.milab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The rules the launch, list and task jobs rest on, and the package-added receiver. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The Robolectric application context; its shared preferences start empty in each test.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandIn.reset();
    }

    /**
     * The applicationid is "net.syvitor." plus the lowercased name, so "Beta" gives
     * net.syvitor.beta, which the package-added test sends as its package: URI. toString prints
     * "Name: Name task", which the list assertions compare against.
     */
    private static TaskContent.TaskItem task(String id, String name) {
        return new TaskContent.TaskItem(id, name, name + " task", "/t/" + id, "3", "net.syvitor." + name.toLowerCase(), "LightDiag", "/p", "2", false);
    }

    @Test
    public void storedTasksRoundTripAndTrackTheLocalVersion() {
        // The tasks are added out of order (ids 2, 1, 3), so the read-back shows that stored tasks
        // come back sorted by name and not in insertion order.
        TaskContent.ITEMS.addAll(Arrays.asList(task("2", "Zeta"), task("1", "Alpha"), task("3", "GuestDemo")));
        SharedPreferencesManager manager = new SharedPreferencesManager(app);
        // A task seen for the first time gets local version "-1", which isLocalTaskLatest reports
        // as not latest against the task's version "3".
        manager.updateLocalPreferences();
        assertEquals("-1", manager.getTaskLocalVersion("1"));
        assertFalse(manager.isLocalTaskLatest("1"));
        manager.updateTaskLocalVersion("1");
        assertTrue(manager.isLocalTaskLatest("1"));
        manager.updateLocalPreferences();   // a known task keeps its local version
        assertTrue(manager.isLocalTaskLatest("1"));

        // ITEMS is cleared before the read, so the assertions prove that ITEMS, MyITEMS and
        // ITEM_MAP are all rebuilt from preferences alone.
        TaskContent.ITEMS.clear();
        manager.readLocalPreferences();
        assertEquals("[Alpha: Alpha task, GuestDemo: GuestDemo task, Zeta: Zeta task]", TaskContent.ITEMS.toString());
        // GuestDemo comes back in ITEMS but not in MyITEMS, so reading preferences leaves that
        // task out of the my-list.
        assertEquals("[Alpha: Alpha task, Zeta: Zeta task]", TaskContent.MyITEMS.toString());
        assertEquals("net.syvitor.zeta", TaskContent.ITEM_MAP.get("2").applicationid);
    }

    @Test
    public void taskLookups() {
        TaskContent.ITEMS.addAll(Arrays.asList(task("1", "Alpha"), task("2", "Beta")));
        // getTaskID matches the exact name, so "beta" gives null. itemInList ignores case and
        // returns the index, 1 for "BETA", or -1 when the name is absent.
        assertEquals("2", TaskContent.getTaskID("Beta"));
        assertNull(TaskContent.getTaskID("beta"));
        assertEquals(1, TaskContent.itemInList("BETA", TaskContent.ITEMS));
        assertEquals(-1, TaskContent.itemInList("Gamma", TaskContent.ITEMS));
    }

    @Test
    public void myListIsRebuiltFromStoredNamesOfKnownTasks() {
        TaskContent.ITEMS.addAll(Arrays.asList(task("1", "Alpha"), task("2", "Beta")));
        TaskContent.MyITEMS.add(task("1", "Alpha"));
        GetDeviceInfo info = new GetDeviceInfo(app);
        info.getMyList();   // nothing stored: unchanged
        assertEquals(1, TaskContent.MyITEMS.size());
        // The stored names are matched against ITEMS. "Beta" becomes its task, "Gone" has no task
        // and is dropped, and the Alpha entry added earlier is replaced, not kept.
        app.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE).edit()
                .putStringSet("MyList", new HashSet<>(Arrays.asList("Beta", "Gone"))).commit();
        info.getMyList();
        assertEquals("[Beta: Beta task]", TaskContent.MyITEMS.toString());
    }

    @Test
    public void cellMapPutsNewestAndStrongestFirstAndKeepsThirtyOne() {
        GetDeviceInfo.CellIDMap map = new GetDeviceInfo.CellIDMap();
        // Key 3 has the latest time but the weakest signal (-120), so time ranks before strength.
        // Keys 1 and 2 share a time, and -90 beats -100, which gives the order 3, 2, 1.
        map.put(1, new GetDeviceInfo.CellIDInfo(-100, "01-01 10:00:00"));
        map.put(2, new GetDeviceInfo.CellIDInfo(-90, "01-01 10:00:00"));
        map.put(3, new GetDeviceInfo.CellIDInfo(-120, "01-01 11:00:00"));
        map.sortMap();
        assertEquals(Arrays.asList(3, 2, 1), new ArrayList<>(map.keySet()));
        // Forty more cells at an older time bring the map to 43 entries, and sortMap trims it to
        // 31.
        for (int i = 10; i < 50; i++) map.put(i, new GetDeviceInfo.CellIDInfo(-100, "01-01 09:00:00"));
        map.sortMap();
        assertEquals(31, map.size());
    }

    @Test
    public void aCommandsOutputIsReadWhileItRuns() {
        long start = System.currentTimeMillis();
        // The command writes 300,000 bytes to stderr before 300,000 to stdout. The result holds
        // only stdout, and the 20 s bound fails a run that stalls while stderr is not drained.
        String out = Valuestore.executeCommand(new String[]{"sh", "-c", "yes | head -c 300000 >&2; yes | head -c 300000"});
        assertEquals(300000, out.length());
        assertTrue(System.currentTimeMillis() - start < 20_000);
    }

    @Test
    public void dialogTypesShowTheirOwnViews() {
        FragmentActivity activity = Robolectric.buildActivity(PrivacyTerms.class).setup().get();
        // Types 0, 1 and 2 are each expected to put their message in a different view:
        // alert_message, notify_text and progress_text.
        String[] shown = new String[3];
        int[] views = {R.id.alert_message, R.id.notify_text, R.id.progress_text};
        for (int type = 0; type < 3; type++) {
            CustomizedDialog dialog = CustomizedDialog.newInstance(type, "Title", "Message " + type, null, "close");
            dialog.show(activity.getSupportFragmentManager(), "d" + type);
            // show only queues a fragment transaction; running it now creates the dialog, so
            // getDialog is not null on the next line.
            activity.getSupportFragmentManager().executePendingTransactions();
            shown[type] = ((TextView) dialog.getDialog().findViewById(views[type])).getText().toString();
        }
        assertEquals(Arrays.asList("Message 0", "Message 1", "Message 2"), Arrays.asList(shown));
    }

    @Test
    public void anInstalledTaskAppUpdatesItsLocalVersion() throws Exception {
        TaskContent.ITEMS.addAll(Arrays.asList(task("1", "Alpha"), task("2", "Beta")));
        // ITEM_MAP is filled by hand because the detail screen looks up item_id "2" there.
        for (TaskContent.TaskItem t : TaskContent.ITEMS) TaskContent.ITEM_MAP.put(t.id, t);
        new SharedPreferencesManager(app).updateLocalPreferences();
        // the task screen registers PkgUpdate for package-added broadcasts
        Robolectric.buildActivity(ItemDetailActivity.class, new Intent(app, ItemDetailActivity.class).putExtra("item_id", "2")).setup();
        // The URI names Beta's applicationid, so only task 2 should be marked latest while task 1
        // keeps "-1".
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:net.syvitor.beta")));
        // The receiver's work finishes off the main thread, so the test waits for Beta in
        // InstalledTask before reading preferences.
        StandIn.idleUntil(() -> TaskContent.InstalledTask.contains("Beta"));
        assertTrue(new SharedPreferencesManager(app).isLocalTaskLatest("2"));
        assertFalse(new SharedPreferencesManager(app).isLocalTaskLatest("1"));
        List<Intent> sent = org.robolectric.Shadows.shadowOf((android.app.Application) app).getBroadcastIntents();
        // The newest broadcast the app sent must be the package-status notice.
        assertEquals("MILab.Status.Package", sent.get(sent.size() - 1).getAction());
    }
}
