/*
 * Holds the helpers the other tests share. reset returns the app's process-wide statics to a fresh
 * start. await and idleUntil wait for the local server and for the app's background threads. get,
 * post, register, state and queue talk to the server over HTTP, and texts and dialogText flatten
 * what is on screen into lines. Tests call reset first, then await, before opening any screen that
 * reaches the server.
 */
package net.syvitor.milab;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Test helpers: the stand-in MILab server the build starts, and waiting on the app's threads. */
final class StandIn {
    /**
     * Base of every request; await probes the same host and port.
     */
    static final String URL = "http://127.0.0.1:8000";

    /** Process-wide state of the app back to a fresh start (Robolectric keeps statics between tests). */
    static void reset() {
        // The maps are cleared along with the lists, so a lookup by id or name can't find a task
        // from an earlier test.
        TaskContent.ITEMS.clear();
        TaskContent.ITEM_MAP.clear();
        TaskContent.ITEM_NAME_MAP.clear();
        TaskContent.MyITEMS.clear();
        TaskContent.InstalledTask.clear();
        // Back to the not-logged-in "guest" state with no task running and empty status queues.
        StatusVariable.username = "guest";
        StatusVariable.logged = false;
        StatusVariable.runningTaskID = null;
        StatusVariable.serviceRunning = 0;
        StatusVariable.startStatusMonitor = false;
        StatusVariable.checkUpdate = false;
        StatusVariable.mainAtFront = false;
        StatusVariable.StatusQueue.clear();
        StatusVariable.UploadStatus.clear();
        StatusVariable.ServerCommand.clear();
        Valuestore.appStart = false;
        // FileProvider caches its roots for the process; each test has other data folders
        try {
            // sCache is a private static read by reflection. A failure becomes an AssertionError,
            // so a missing field stops the test at once.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The host's part: the device is on a validated Wi-Fi network. */
    static void wifiConnected() {
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network gets the Wi-Fi transport and the internet and validated capabilities,
        // so code that checks any of them sees usable Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        android.net.wifi.WifiInfo info = wifi.getConnectionInfo();
        // WifiInfo reports -1 as the network id when no network is joined; id 1 makes the
        // connection look joined.
        shadowOf(info).setNetworkId(1);
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Opens the main screen, as after the privacy terms, and waits for the stand-in's tasks. */
    static MainActivity startMain() throws InterruptedException {
        await();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        android.content.SharedPreferences stored = main.getSharedPreferences("milab_preferences", 0);
        // "AllTaskId" appears in milab_preferences once the fetched task list has been stored, so
        // returning after it means the tasks are available.
        idleUntil(() -> stored.contains("AllTaskId"));
        return main;
    }

    /** Waits until the stand-in server answers (the build starts it alongside the tests). */
    static void await() throws InterruptedException {
        // Up to 300 tries, 100 ms apart, about 30 s in all. A successful connect, closed right
        // away, is the only probe.
        for (int i = 0; i < 300; i++) {
            try (Socket s = new Socket("127.0.0.1", 8000)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("stand-in server not running on port 8000");
    }

    /** Runs the main looper until the condition holds, background work included (10 s at most). */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 50 ms, 10 s in all. idle runs what is posted to the main looper, and
        // the sleep gives background threads time to post more.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle and check after the loop, so a condition met during the last sleep still
        // passes.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached in time");
    }

    static String get(String path) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Posts a form with the stand-in's CSRF exchange and returns the reply. */
    static String post(String path, String form) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
        // The first request only reads Set-Cookie, taking the value of its first cookie. With no
        // such header, getHeaderField returns null and this line throws.
        String token = c.getHeaderField("Set-Cookie").split(";")[0].split("=")[1];
        c.disconnect();
        c = (HttpURLConnection) new URL(URL + path).openConnection();
        c.setDoOutput(true);
        // The same token goes in the cookie and in the csrfmiddlewaretoken field; the reply is
        // read only after the body is written.
        c.setRequestProperty("Cookie", "csrftoken=" + token);
        c.getOutputStream().write(("csrfmiddlewaretoken=" + token + "&" + form).getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers a new user (password "pw") and returns its name. */
    static String register(String prefix) throws java.io.IOException {
        // The nanoTime suffix gives each call a new user name, so runs against the same server
        // don't collide.
        String user = prefix + System.nanoTime();
        post("/signup/", "username=" + URLEncoder.encode(user, "UTF-8") + "&password1=pw&password2=pw");
        return user;
    }

    static String state() throws java.io.IOException {
        return get("/standin/state");
    }

    static void queue(String device, String commandJson) throws java.io.IOException {
        get("/standin/queue?device=" + URLEncoder.encode(device, "UTF-8") + "&command=" + URLEncoder.encode(commandJson, "UTF-8"));
    }

    /** The texts of the dialog shown last, or "" when none shows. */
    static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A latest dialog that has been dismissed counts as none, so a wait on dialogText can't
        // match text from a closed dialog.
        return dialog == null || !dialog.isShowing() ? "" : texts(dialog.getWindow().getDecorView());
    }

    /** The texts a view tree shows, in order, one a line. */
    static String texts(View view) {
        StringBuilder b = new StringBuilder();
        // Visibility is checked per TextView only: a hidden group's children are still walked.
        // EditTexts and Buttons are TextViews and are included.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            b.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
        return b.toString();
    }
}
