/*
 * start creates a single-thread scheduler that first waits PERIOD_SECONDS, then asks su every
 * PERIOD_SECONDS whether a process named exactly LightDiagRevealerService.LOGGER exists. The first
 * empty answer logs the death, sends the broadcast and shuts the scheduler down, so no further
 * checks run. stop cancels any pending check at once. The activity is used only to send the
 * broadcast.
 */
package net.syvitor.milab;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Checks every few seconds that the cellular logger still runs while a task runs, and broadcasts
 * MILab.ItemDetailActivity.MIdead once it has died.
 */
class MonitorMI {
    private static final long PERIOD_SECONDS = 10;

    private final Activity activity;
    private final String taskName;
    private ScheduledExecutorService executorService;

    MonitorMI(Activity activity, String taskName) {
        this.activity = activity;
        this.taskName = taskName;
    }

    void start() {
        executorService = Executors.newSingleThreadScheduledExecutor();
        // The first check waits one period, so the logger has time to come up.
        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                String pid = Valuestore.executeCommand(new String[]{"su", "-c", "pgrep -x " + LightDiagRevealerService.LOGGER});
                // pgrep prints matching pids, so output that is empty after trimming means no
                // logger process is left.
                if (pid.trim().isEmpty()) {
                    Log.e("MonitorMI", "The logger died while running " + taskName);
                    activity.sendBroadcast(new Intent("MILab.ItemDetailActivity.MIdead"));
                    // Shutting down from inside the task ends the later runs, so each start sends
                    // MIdead at most once.
                    executorService.shutdown();
                }
            }
        }, PERIOD_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    void stop() {
        // Does nothing before start, because executorService is still null then.
        if (executorService != null) executorService.shutdownNow();
    }
}
