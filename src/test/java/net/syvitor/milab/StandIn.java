package net.syvitor.milab;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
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
    static final String URL = "http://127.0.0.1:8000";

    /** Waits until the stand-in server answers (the build starts it alongside the tests). */
    static void await() throws InterruptedException {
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
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) throw new AssertionError("condition not reached in time");
    }

    static String get(String path) throws java.io.IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(URL + path).openConnection();
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static String state() throws java.io.IOException {
        return get("/standin/state");
    }

    static void queue(String device, String commandJson) throws java.io.IOException {
        get("/standin/queue?device=" + URLEncoder.encode(device, "UTF-8") + "&command=" + URLEncoder.encode(commandJson, "UTF-8"));
    }

    /** The texts a view tree shows, in order, one a line. */
    static String texts(View view) {
        StringBuilder b = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0)
            b.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) b.append(texts(((ViewGroup) view).getChildAt(i)));
        return b.toString();
    }
}
