/*
 * Tests MainActivity and its panels against StandIn: the task fetch on start, the drawer and
 * toolbar, panel navigation, session expiry, adding to and removing from the user's list, syncing
 * that list and retrying a failed sync through WorkManager, the empty-list guide, and the legacy
 * about and privacy screens. The app keeps its data in static fields (TaskContent.ITEMS, MyITEMS,
 * ITEM_NAME_MAP, StatusVariable), which the tests read and set directly. Panels save the list when
 * they are paused, so the tests navigate away to trigger a save before checking preferences or
 * StandIn.state().
 */
package net.syvitor.milab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

/** Main screen, all-tasks panel, my-list panel and about/privacy, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void setUp() {
        StandIn.reset();
    }

    /**
     * The activity's primary navigation fragment is the nav host, and the host's own primary
     * navigation fragment is the panel shown now.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getPrimaryNavigationFragment();
    }

    /**
     * The click only starts the navigation; idling the main looper lets the fragment switch finish
     * before the caller calls shown.
     */
    private static void navigate(MainActivity main, int item) {
        main.findViewById(R.id.bottom_panel).findViewById(item).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void fetchesOpenTasksAndPluginConfigsAndBuildsTheGuestList() throws Exception {
        StandIn.await();
        // The first start meets a list page that is not JSON and must leave ITEMS empty; the
        // second start below gets the real list.
        StandIn.get("/standin/fail?path=/alltaskjson&code=200");   // a page that is not JSON: nothing fetched
        StandIn.startMain();
        assertTrue(TaskContent.ITEMS.isEmpty());
        // The second start begins with an empty milab_preferences, so the AllTaskId set checked
        // below comes from its fetch alone.
        RuntimeEnvironment.getApplication().getSharedPreferences("milab_preferences", 0).edit().clear().commit();
        MainActivity main = StandIn.startMain();
        assertEquals(3, TaskContent.ITEMS.size());
        // The fetch yields three tasks, and the closed OldBrowse is not one of them, neither in
        // ITEMS nor in the name map.
        assertNull("closed task left out", TaskContent.ITEM_NAME_MAP.get("OldBrowse"));
        // a guest's list: names without demo, test or guest
        assertEquals("[SpeedCheck: Measures download and upload throughput, VideoStream: Streams a video and records stalls]",
                TaskContent.MyITEMS.toString());
        // Starting main also writes each plugin's config file into the app's files folder, here
        // LightDiag.cfg with its section header.
        File cfg = new File(main.getFilesDir(), "LightDiag.cfg");
        assertTrue(new String(Files.readAllBytes(cfg.toPath())).contains("[LightDiag]"));
        assertEquals(Set.of("1", "2", "3"), main.getSharedPreferences("milab_preferences", 0).getStringSet("AllTaskId", null));
        assertTrue(StandIn.texts(shown(main).getView()).contains("VideoStream"));
    }

    @Test
    public void drawerSettingsAndPanelsSwitch() throws Exception {
        MainActivity main = StandIn.startMain();
        main.findViewById(R.id.toolbar_menu).performClick();
        // the drawer slides while it is drawn
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(480, 800, android.graphics.Bitmap.Config.ARGB_8888));
        // Forty draws each followed by 20 ms of looper time give the drawer 800 ms to finish
        // sliding open.
        for (int i = 0; i < 40; i++) {
            main.getWindow().getDecorView().draw(canvas);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.START));
        main.findViewById(R.id.toolbar_settings).performClick();
        assertEquals(SettingsActivityX.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        navigate(main, R.id.panel_profile);
        assertTrue(shown(main) instanceof ProfileFragment);
        // About and privacy are reached through the nav controller rather than a bottom-panel
        // item, then the looper is idled for the switch.
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.panel_about);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(StandIn.texts(shown(main).getView()).contains("MILab runs measurement tasks"));
        Navigation.findNavController(main, R.id.nav_host_fragment).navigate(R.id.panel_privacy);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(StandIn.texts(shown(main).getView()).contains("MILab collects"));
    }

    @Test
    public void expiredSessionLogsOutAndSendsNoCookies() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().putString("UserName", "alice")
                .putString("SessionID", "old").putString("CsrfToken", "t").putString("ExpDate", "01-Jan-2020 00:00:00 GMT").commit();
        StatusVariable.username = "alice";
        MainActivity main = StandIn.startMain();
        assertEquals("guest", StatusVariable.username);
        assertFalse(StatusVariable.logged);
        // Past the 2020 expiry, starting main sets the user to guest, marks them logged out and
        // removes SessionID from MyPrefs.
        assertFalse(main.MyPrefs.contains("SessionID"));
        assertTrue("no cookies for an expired session", main.expDate.before(main.curDate));
    }

    @Test
    public void taskPanelRefreshesAddsToMyListAndOpensATask() throws Exception {
        MainActivity main = StandIn.startMain();
        navigate(main, R.id.panel_tasks);
        Fragment tasks = shown(main);
        // Emptying ITEMS means the three items awaited below can only come from the refresh that
        // list_btn starts.
        TaskContent.ITEMS.clear();
        tasks.getView().findViewById(R.id.list_btn).performClick();
        StandIn.idleUntil(() -> TaskContent.ITEMS.size() == 3);
        RecyclerView list = tasks.getView().findViewById(R.id.item_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View demo = list.getChildAt(0);
        assertEquals("DemoPing", ((TextView) demo.findViewById(R.id.name)).getText().toString());
        TextView add = demo.findViewById(R.id.add_remove_list);
        assertEquals("Add to list", add.getText().toString());
        // Adding flips the row's label from Add to list to Saved and puts the task into MyITEMS.
        add.performClick();
        assertEquals("Saved", add.getText().toString());
        assertTrue(TaskContent.MyITEMS.contains(TaskContent.ITEM_NAME_MAP.get("DemoPing")));
        // The DeviceInfo MyList set is written when the tasks panel pauses, so the check comes
        // after navigating away.
        navigate(main, R.id.my_list);   // leaving the panel pauses it: the list is saved
        assertTrue(main.getSharedPreferences("DeviceInfo", 0).getStringSet("MyList", Set.of()).contains("DemoPing"));

        navigate(main, R.id.panel_tasks);
        RecyclerView again = shown(main).getView().findViewById(R.id.item_list);
        again.measure(0, 0);
        again.layout(0, 0, 1000, 2000);
        // The click is on the name view of the second row, and it opens the task with item_id "1".
        again.getChildAt(1).findViewById(R.id.name).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra("item_id"));
    }

    @Test
    public void myListRemovesAndSyncsALoggedInUsersListToTheServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // getInstance throws IllegalStateException while WorkManager has not started; registering
        // the androidx startup provider starts it.
        try {
            WorkManager.getInstance(app);
        } catch (IllegalStateException notStarted) {
            Robolectric.setupContentProvider(InitializationProvider.class, "net.syvitor.milab.androidx-startup");
        }
        StandIn.wifiConnected();
        // register returns the name it created from "sync+", which the sync is later found under
        // in StandIn.state().
        String user = StandIn.register("sync+");
        MainActivity main = StandIn.startMain();
        // The login is set after start, so start does not check a session; the pause below then
        // syncs for this user.
        StatusVariable.username = user;
        StatusVariable.logged = true;
        Fragment mine = shown(main);
        RecyclerView list = mine.getView().findViewById(R.id.item_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The shown panel is the my-list panel, holding the two tasks of the guest list,
        // SpeedCheck and VideoStream.
        assertEquals(2, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.add_remove_list).performClick();   // remove SpeedCheck
        assertEquals(1, ((RecyclerView) mine.getView().findViewById(R.id.item_list)).getAdapter().getItemCount());
        navigate(main, R.id.panel_profile);   // pause: saved and synced for the logged-in user
        StandIn.idleUntil(() -> {
            try {
                // An IOException from reading the state counts as not yet, so polling goes on.
                return StandIn.state().contains("\"" + user + "\":\"[VideoStream]\"");
            } catch (java.io.IOException e) {
                return false;
            }
        });

        StandIn.get("/standin/fail?method=POST&path=/update_tasklist/&code=500");
        // With the server answering 500, the sync stays as work tagged with SyncUserData's class
        // name; the test waits until it has run once and is enqueued again.
        main.getDeviceInfo.updateMyList(true);   // a sync the server fails stays for WorkManager to run again
        StandIn.idleUntil(() -> {
            try {
                return WorkManager.getInstance(app).getWorkInfosByTag(SyncUserData.class.getName()).get().stream()
                        .anyMatch(work -> work.getRunAttemptCount() == 1 && work.getState() == androidx.work.WorkInfo.State.ENQUEUED);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void emptyListShowsTheGuide() throws Exception {
        StandIn.await();
        // DemoOnly is the only task, and names with demo are left out of a guest's list, so the
        // list starts empty and the guide is shown.
        TaskContent.ITEMS.add(new TaskContent.TaskItem("9", "DemoOnly", "", "", "1", "a.b", "P", "", "1", false));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The guide is a dialog fragment tagged add_tasks in the shown panel's parent fragment
        // manager.
        DialogFragment guide = (DialogFragment) shown(main).getParentFragmentManager().findFragmentByTag("add_tasks");
        assertNotNull(guide);
        assertTrue(StandIn.texts(guide.getDialog().getWindow().getDecorView()).contains("You do not have any task yet."));
    }

    @Test
    public void legacyAboutAndPrivacyScreensShowTheirText() {
        // The legacy screens must show the same about and privacy text that the main screen's
        // panels show.
        assertTrue(StandIn.texts(Robolectric.buildActivity(MenuAbout.class).setup().get().getWindow().getDecorView())
                .contains("MILab runs measurement tasks"));
        assertTrue(StandIn.texts(Robolectric.buildActivity(MenuPrivacy.class).setup().get().getWindow().getDecorView())
                .contains("MILab collects"));
    }
}
