/*
 * Application subclass that keeps a static reference to itself, set in onCreate, plus static
 * helpers. At process start it loads the saved user name from "MyPrefs", defaulting to "guest",
 * and sets the logged-in flag from it. If the "monitor_device" preference is on, it also starts
 * the StatusUpdate service. It also runs external commands under a time limit and deletes files
 * under a directory tree.
 */
package net.syvitor.milab;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Valuestore extends Application {

    static boolean appStart;
    private static Valuestore instance;

    public Valuestore() {

    }

    /**
     * Returns null until onCreate has run.
     */
    public static Valuestore getInstance() {
        return instance;
    }

    public void startMonitorDevice() {

        StatusVariable.startStatusMonitor = true;
        Intent intent = new Intent(this, StatusUpdate.class);
        // From API 26 a background start must go through startForegroundService, after which the
        // platform requires the service to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        SharedPreferences prefs = getSharedPreferences(
                "MyPrefs", MODE_PRIVATE);
        StatusVariable.username = prefs.getString("UserName", "guest");
        // equalsIgnoreCase means a stored "Guest" also counts as logged out.
        StatusVariable.logged = !StatusVariable.username.equalsIgnoreCase("guest");

        // Initialize status monitor
        SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs2.getBoolean("monitor_device", false)) {

            startMonitorDevice();

        }


    }

    /**
     * Runs the command with a 30-second limit and returns its stdout. On an IO error or
     * interruption it returns "". Output is read while the process runs, so a full pipe never
     * blocks it; its stderr is read and dropped.
     */
    public static String executeCommand(String[] args) {

        Process process = null;

        try {
            process = Runtime.getRuntime().exec(args); // args: commands in string

            // Kill the process if it runs longer than 30 seconds
            final Process waitingProcess = process;
            final Thread timeout = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        Thread.sleep(30 * 1000);
                        // destroy ends the process, which closes its stdout, so the read loop
                        // below reaches end of stream and stops.
                        waitingProcess.destroy();
                    }
                    catch(InterruptedException ignore)
                    {
                    }
                }
            });
            // A daemon timer cannot keep the process alive on its own.
            timeout.setDaemon(true);
            timeout.start();
            // stderr is drained alongside, so a full error pipe does not block the process either
            final InputStream errors = process.getErrorStream();
            new Thread(() -> {
                byte[] dropped = new byte[4096];
                try {
                    while (errors.read(dropped) != -1) {
                    }
                } catch (IOException ignore) {
                }
            }).start();

            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            final char[] buffer = new char[4096];
            final StringBuilder output = new StringBuilder();
            while (true) {
                // On end of stream read returns -1, which takes the else branch and ends the loop.
                final int amount = reader.read(buffer);
                if (amount > 0) {
                    output.append(buffer, 0, amount);
                } else {
                    break;
                }
            }
            reader.close();
            process.waitFor();
            // Interrupting the sleeping timer makes it exit through the ignored
            // InterruptedException without destroying anything.
            timeout.interrupt();
            return output.toString();

        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        } finally {
            // destroy runs on every path; after a normal waitFor the process has already exited.
            if (process != null) {
                process.destroy();
            }
        }
        return "";
    }

    /**
     * Deletes files at every depth but keeps the directories themselves. A null or non-directory
     * argument does nothing, and failed deletes are ignored.
     */
    public static void clearAppCache(File dir){
        try {
            if (dir!= null && dir.isDirectory()){
                File[] children = dir.listFiles();
                if (children != null && children.length > 0){
                    for (File file: children){
                        if (file.isDirectory()){
                            clearAppCache(file);
                        } else {
                            file.delete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
