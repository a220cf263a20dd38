/*
 * Tests the older screens: ItemListActivity with its bottom menu, and the MenuItemList screen. The
 * task list reads the login from the MyPrefs preferences and shows the user or guest, loads stored
 * tasks once permissions are granted, refreshes from StandIn, opens a task, and reacts to the
 * upload, menu, login and logout items and to a remote-monitor broadcast. The menu screen opens
 * its items and sends an issue report, which the test finds again in StandIn.state(). Tests that
 * wait on network work poll with StandIn.idleUntil.
 */
package net.syvitor.milab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/** Legacy screens: the task list with its bottom menu, and the menu screen. */
@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {
    /**
     * Session data (UserName, SessionID, CsrfToken, ExpDate) lives in MyPrefs; the tests write it
     * before an activity starts and read it afterwards.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        // Each test waits on StandIn.await() after the reset, before it builds any activity.
        StandIn.await();
    }

    /**
     * Grants every permission in the list's last request; the stored task list loads only after
     * this reply.
     */
    private static void answerPermissions(ItemListActivity list) {
        String[] asked = shadowOf(list).getLastRequestedPermission().requestedPermissions;
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        list.onRequestPermissionsResult(shadowOf(list).getLastRequestedPermission().requestCode, asked, granted);
    }

    /**
     * Clicks the menu item's view rather than calling a listener, then idles the main looper so
     * work the click posts has run before the caller asserts.
     */
    private static void select(BottomNavigationView menu, int id) {
        menu.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * measure and layout give the RecyclerView a 1000 by 2000 size, so it binds child views;
     * without a layout getChildAt returns nothing to click.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    private static void assertShowsGuest(ItemListActivity list) {
        assertEquals("Hello! guest", ((TextView) list.findViewById(R.id.userorguest)).getText().toString());
        BottomNavigationView menu = list.findViewById(R.id.bnv_menu);
        assertTrue(menu.getMenu().findItem(R.id.login).isVisible());
        assertFalse(menu.getMenu().findItem(R.id.logout).isVisible());
    }

    @Test
    public void taskListShowsUserRefreshesOpensUploadsLogsInAndOut() throws Exception {
        // An expiry in 2099 keeps the session valid, so the screen opens as alice; the next test
        // uses a past date to see it cleared.
        prefs.edit().putString("UserName", "alice").putString("SessionID", "s").putString("CsrfToken", "t")
                .putString("ExpDate", "31-Dec-2099 00:00:00 GMT").commit();
        StatusVariable.username = "alice";
        // Stores one task through updateLocalPreferences and then empties TaskContent.ITEMS, so
        // the single item shown after permissions can only come from local storage.
        TaskContent.ITEMS.add(new TaskContent.TaskItem("5", "Stored", "", "", "1", "a.b", "LightDiag", "", "1", false));
        new SharedPreferencesManager(app).updateLocalPreferences();
        TaskContent.ITEMS.clear();

        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        assertEquals("Hello! alice", ((TextView) list.findViewById(R.id.userorguest)).getText().toString());
        BottomNavigationView menu = list.findViewById(R.id.bnv_menu);
        assertFalse(menu.getMenu().findItem(R.id.login).isVisible());
        assertTrue(menu.getMenu().findItem(R.id.logout).isVisible());

        answerPermissions(list);
        assertEquals("Get list of Tasks from local storage.", String.valueOf(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, laidOut(list.findViewById(R.id.item_list)).getAdapter().getItemCount());

        // The list endpoint answers 200 with a page that is not JSON, so the first refresh fails
        // and the stored one-item list stays.
        StandIn.get("/standin/fail?path=/alltaskjson&code=200");   // a page that is not JSON
        select(menu, R.id.refresh);
        StandIn.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Fail to fetch"));
        assertEquals(1, laidOut(list.findViewById(R.id.item_list)).getAdapter().getItemCount());   // the stored list

        // The test relies on the failure applying to one fetch only: this second refresh gets the
        // three tasks and writes the LightDiag.cfg plugin file.
        select(menu, R.id.refresh);
        StandIn.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("The latest list"));
        RecyclerView items = laidOut(list.findViewById(R.id.item_list));
        assertEquals(3, items.getAdapter().getItemCount());
        assertTrue(new File(list.getFilesDir(), "LightDiag.cfg").exists());
        // The second row opens ItemDetailActivity, and its item_id must equal
        // TaskContent.ITEMS.get(1).id, so row order follows ITEMS.
        items.getChildAt(1).performClick();
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(ItemDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(TaskContent.ITEMS.get(1).id, open.getStringExtra("item_id"));

        // This test never connects Wi-Fi, so upload stops with a toast instead of sending
        // anything.
        select(menu, R.id.upload);
        assertEquals("Uploading aborted, no Wi-Fi connection.", String.valueOf(ShadowToast.getTextOfLatestToast()));
        select(menu, R.id.menu_bar);
        assertEquals(MenuItemList.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        select(menu, R.id.login);
        assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // A MILab.RemoteMonitor broadcast with command startService starts the StatusUpdate
        // service; the looper is idled because the broadcast reaches its receiver through it.
        app.sendBroadcast(new Intent("MILab.RemoteMonitor").putExtra("command", "startService"));
        ShadowLooper.idleMainLooper();
        assertEquals(StatusUpdate.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        select(menu, R.id.logout);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Confirming in the logout popup must dismiss it, drop SessionID from MyPrefs and turn the
        // screen back to the guest view.
        popup.getContentView().findViewById(R.id.logoutbutton).performClick();
        assertFalse(popup.isShowing());
        assertFalse(prefs.contains("SessionID"));
        assertShowsGuest(list);
    }

    @Test
    public void anExpiredSessionIsClearedOnOpening() throws Exception {
        // An ExpDate in 2020 is already past, so opening the list must clear the session.
        prefs.edit().putString("UserName", "bob").putString("SessionID", "s").putString("ExpDate", "01-Jan-2020 00:00:00 GMT").commit();
        StatusVariable.username = "bob";
        ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
        // The session is cleared in work the test cannot step directly, so it polls until
        // SessionID is gone and then idles the main looper for the screen's update.
        StandIn.idleUntil(() -> !prefs.contains("SessionID"));
        ShadowLooper.idleMainLooper();
        assertShowsGuest(list);
    }

    @Test
    public void menuScreenOpensItsItemsAndReportsAnIssue() throws Exception {
        prefs.edit().putString("UserName", "carol").commit();
        MenuItemList menu = Robolectric.buildActivity(MenuItemList.class).setup().get();
        assertEquals("carol", ((TextView) menu.findViewById(R.id.menu_user)).getText().toString());
        NavigationView items = menu.findViewById(R.id.nv_menu);
        // ids and screens pair by index: each navigation item must start the activity at the same
        // position.
        int[] ids = {R.id.settings, R.id.about, R.id.privacy};
        Class<?>[] screens = {SettingsActivityX.class, MenuAbout.class, MenuPrivacy.class};
        for (int i = 0; i < ids.length; i++) {
            items.getMenu().performIdentifierAction(ids[i], 0);
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }

        items.getMenu().performIdentifierAction(R.id.report_issue, 0);
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        // Cancelling closes the report popup without sending it; the next report_issue opens a
        // fresh popup.
        popup.getContentView().findViewById(R.id.cancel_report).performClick();
        assertFalse(popup.isShowing());

        items.getMenu().performIdentifierAction(R.id.report_issue, 0);
        popup = shadowOf(app).getLatestPopupWindow();
        // System.nanoTime() makes the description unique, so the check below matches this report
        // and not one from another run.
        String description = "menu" + System.nanoTime();
        ((EditText) popup.getContentView().findViewById(R.id.description)).setText(description);
        popup.getContentView().findViewById(R.id.send_report).performClick();
        assertFalse(popup.isShowing());
        // Waits for the dialog text that ends reporting, then checks the JSON StandIn.state()
        // holds for the sent report, with an empty device_id and "--" for issue and logfile.
        StandIn.idleUntil(() -> StandIn.dialogText().contains("Finish reporting issue"));
        assertTrue(StandIn.state().contains("\"description\":\"" + description + "\",\"device_id\":\"\",\"issue\":\"--\",\"logfile\":\"--\",\"content\":\"empty\""));
    }
}
