/*
 * Robolectric tests drive the login and sign-up screens, both the fragment pages in MainActivity
 * and the older LoginActivity and RegisterActivity, by setting field texts and clicking buttons.
 * They then wait with StandIn.idleUntil for a dialog text, a shown fragment or a finishing
 * activity. Outcomes are checked in the "MyPrefs" shared preferences, in the static fields of
 * StatusVariable and TaskContent, and in StandIn.state(). Every test starts from StandIn.reset and
 * StandIn.await, and new user names carry System.nanoTime so that each run signs up a name not yet
 * taken.
 */
package net.syvitor.milab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login/logout, sign-up, and their legacy screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() throws Exception {
        StandIn.reset();
        StandIn.await();
    }

    /**
     * The page in view sits two managers deep: it is the primary navigation fragment of the child
     * manager of the activity's own primary navigation fragment.
     */
    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private static void type(android.view.View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Fills the required fields of a sign-up form. */
    private static void fillSignUp(android.view.View form, String user, String password1, String password2, String email) {
        type(form, R.id.registerusername, user);
        type(form, R.id.registerpassword1, password1);
        type(form, R.id.registerpassword2, password2);
        type(form, R.id.registeremail, email);
    }

    /**
     * Opens the profile page from the bottom panel, then runs the pending main-looper work, so the
     * page is in place when this returns.
     */
    private static MainActivity profile() throws Exception {
        MainActivity main = StandIn.startMain();
        main.findViewById(R.id.bottom_panel).findViewById(R.id.panel_profile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void fragmentLoginStoresTheSessionAndRestoresTheListAndLogoutClearsIt() throws Exception {
        String user = StandIn.register("frag");
        // Stores a task list for the user on the server; a successful login must bring that list
        // back.
        StandIn.post("/update_tasklist/", "username=" + user + "&userlist=[DemoPing, VideoStream]");
        MainActivity main = profile();
        assertEquals("guest", ((TextView) shown(main).getView().findViewById(R.id.profile_user)).getText().toString());
        shown(main).getView().findViewById(R.id.profile_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment login = shown(main);
        assertTrue(login instanceof LoginFragment);

        type(login.getView(), R.id.editText, user);
        type(login.getView(), R.id.editText2, "wrong");
        // The guest list is kept so the test can prove that a wrong password leaves it untouched.
        String guestList = TaskContent.MyITEMS.toString();
        login.getView().findViewById(R.id.trytologin).performClick();
        StandIn.idleUntil(() -> StandIn.dialogText().contains("Username do not match with Password"));
        assertFalse(StatusVariable.logged);
        assertEquals("a failed login keeps the list", guestList, TaskContent.MyITEMS.toString());

        type(login.getView(), R.id.editText2, "pw");
        login.getView().findViewById(R.id.trytologin).performClick();
        // A successful login replaces the login page with the profile page.
        StandIn.idleUntil(() -> shown(main) instanceof ProfileFragment);
        SharedPreferences prefs = main.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        assertEquals(user, prefs.getString("UserName", null));
        assertTrue(prefs.getString("SessionID", "").length() > 1);
        assertTrue(prefs.getString("CsrfToken", "").length() > 1);
        // ExpDate must keep the cookie form: two-digit day, a capitalised three-letter month, a
        // four-digit year, the time and GMT.
        assertTrue(prefs.getString("ExpDate", "").matches("\\d\\d-[A-Z][a-z]{2}-\\d{4} \\d\\d:\\d\\d:\\d\\d GMT"));
        // The two stored tasks print as "name: description" entries, in the order the stored list
        // gave them.
        assertEquals("[DemoPing: Pings a host: a demo task, VideoStream: Streams a video and records stalls]", TaskContent.MyITEMS.toString());
        assertEquals(user, ((TextView) main.findViewById(R.id.bar_user)).getText().toString());

        // a later start reads the stored, unexpired session
        MainActivity next = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        // The stored session id, together with an expiry later than the current date, shows that
        // the new screen took the session as valid.
        assertEquals(prefs.getString("SessionID", null), next.sessionid);
        assertTrue(next.expDate.after(next.curDate));

        shown(main).getView().findViewById(R.id.profile_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(StandIn.dialogText().contains("Do you want to log out?"));
        // Pressing the dialog's action button confirms the logout, which takes effect before the
        // next assertion without any idling.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_action).performClick();
        assertEquals("guest", StatusVariable.username);
        assertFalse(prefs.contains("SessionID"));
        // After logout the guest list comes back; it differs from the user's list in its first
        // entry.
        assertEquals("[SpeedCheck: Measures download and upload throughput, VideoStream: Streams a video and records stalls]", TaskContent.MyITEMS.toString());
        assertEquals("guest", ((TextView) main.findViewById(R.id.bar_user)).getText().toString());
    }

    @Test
    public void fragmentRegisterChecksItsFieldsThenSignsUpAndReturnsToLogin() throws Exception {
        MainActivity main = profile();
        shown(main).getView().findViewById(R.id.profile_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shown(main).getView().findViewById(R.id.trytoregister).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View form = shown(main).getView();
        // nanoTime keeps the name unused across runs, so the valid row below really signs up.
        String user = "reg" + System.nanoTime();

        // Each row holds the user, the password, its repeat, the email and the dialog text
        // expected. The first three rows each break one rule: an empty name, passwords that
        // differ, and an email with no type after the domain. The last row is valid and signs up.
        String[][] cases = {
                {"", "pw", "pw", "a@b.cd", "Please fill in the REQUIRED information"},
                {user, "pw", "px", "a@b.cd", "Two passwords did not match"},
                {user, "pw", "pw", "a@b", "Email format must be youremail@domain.type"},
                {user, "pw", "pw", "a.b@mail.example.org", "Please login by the username and password."},
        };
        for (String[] c : cases) {
            fillSignUp(form, c[0], c[1], c[2], c[3]);
            form.findViewById(R.id.registerinre).performClick();
            StandIn.idleUntil(() -> StandIn.dialogText().contains(c[4]));
            // Dismissing the dialog lets the next row be submitted and checked on its own.
            org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        }
        // A successful sign-up takes the user back to the login page.
        StandIn.idleUntil(() -> shown(main) instanceof LoginFragment);
        // The server state must now hold the new name as a quoted string.
        assertTrue(StandIn.state().contains("\"" + user + "\""));
        android.view.View login = shown(main).getView();
        type(login, R.id.editText, user);
        type(login, R.id.editText2, "pw");
        login.findViewById(R.id.trytologin).performClick();
        StandIn.idleUntil(() -> shown(main) instanceof ProfileFragment);
        assertEquals(user, StatusVariable.username);
        shown(main).getView().findViewById(R.id.profile_button).performClick();   // log out again
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_action).performClick();
        // From the guest profile, the button opens the login page again, and the sign-up form is
        // reached from there.
        shown(main).getView().findViewById(R.id.profile_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the same name again, on the new form
        shown(main).getView().findViewById(R.id.trytoregister).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View again = shown(main).getView();
        fillSignUp(again, user, "pw", "pw", "a@b.cd");
        again.findViewById(R.id.registerinre).performClick();
        // The server refuses a name it already holds, even when the request comes from a fresh
        // form.
        StandIn.idleUntil(() -> StandIn.dialogText().contains("Username already exists"));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        // the user leaves the form while the sign-up runs: the gone screen shows and opens nothing
        String gone = "gone" + System.nanoTime();
        fillSignUp(again, gone, "pw", "pw", "a@b.cd");
        again.findViewById(R.id.registerinre).performClick();
        // Cancel is pressed straight after submit, so the form is gone before the reply arrives.
        again.findViewById(R.id.cancelinre).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 100 times at 50 ms each, about five seconds, until the server holds the new
        // name, then waits half a second more for the reply to reach the app.
        for (int i = 0; i < 100 && !StandIn.state().contains("\"" + gone + "\""); i++) Thread.sleep(50);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof ProfileFragment);
        // A screen that has been left must show no dialog, and it must not switch away from the
        // profile page.
        assertEquals("", StandIn.dialogText());
    }

    @Test
    public void legacyLoginStoresTheSessionAndCloses() throws Exception {
        String user = StandIn.register("legacy");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login.getWindow().getDecorView(), R.id.editText, user);
        type(login.getWindow().getDecorView(), R.id.editText2, "pw");
        login.findViewById(R.id.trytologin).performClick();
        // On success the legacy login screen finishes itself, which is the signal to check the
        // stored session.
        StandIn.idleUntil(login::isFinishing);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        assertEquals(user, prefs.getString("UserName", null));
        assertTrue(prefs.getString("SessionID", "").length() > 1);
        // The legacy path sets the same logged flag that the fragment login sets.
        assertTrue(StatusVariable.logged);

        // a session cookie with no date (kept while the browser runs) logs in and stores no date
        StandIn.get("/standin/browser-session");
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(again.getWindow().getDecorView(), R.id.editText, user);
        type(again.getWindow().getDecorView(), R.id.editText2, "pw");
        again.findViewById(R.id.trytologin).performClick();
        StandIn.idleUntil(again::isFinishing);
        // With no expiry on the cookie, no ExpDate key is written at all.
        assertFalse(prefs.contains("ExpDate"));
        Robolectric.buildActivity(MainActivity.class).setup();   // the main screen reads that session
    }

    @Test
    public void legacyRegisterChecksInOrderThenSignsUp() throws Exception {
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        android.view.View form = register.getWindow().getDecorView();
        // An empty form must fail on the username check before any other field is looked at.
        register.findViewById(R.id.registerinre).performClick();
        StandIn.idleUntil(() -> StandIn.dialogText().contains("You must enter username!"));

        String user = "old" + System.nanoTime();
        fillSignUp(form, user, "pw", "pw", "me+lab@mail.example.online");
        // The next POST to /signup/ answers with 500, so this submit shows the error dialog and
        // the next one, with the same fields, succeeds.
        StandIn.get("/standin/fail?method=POST&path=/signup/&code=500");
        register.findViewById(R.id.registerinre).performClick();
        StandIn.idleUntil(() -> StandIn.dialogText().contains("Something wrong! Please try again!"));
        register.findViewById(R.id.registerinre).performClick();
        StandIn.idleUntil(() -> StandIn.dialogText().contains("Success! Please login"));
        assertTrue(StandIn.state().contains("\"" + user + "\""));
        // A third submit of the unchanged form hits the name that was just taken.
        register.findViewById(R.id.registerinre).performClick();
        StandIn.idleUntil(() -> StandIn.dialogText().contains("Username already exists"));
    }
}
