/*
 * Clients bind through LocalBinder to reach the service object, set the plugin and task names,
 * then call start. start checks for the plugin config and the logger program, rewrites the config
 * through ItemDetailActivity.changePluginProperty, creates the log directory and launches the
 * logger under su. While the process runs, insertCustomMsg writes packets to its standard input;
 * stop, which onDestroy also calls, destroys it. Both names must be set before start, because they
 * make up the config file name and the log path.
 */
package net.syvitor.milab;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Bound local service that runs the cellular diagnostic logger ("diag_revealer", a device program
 * run through su) with the plugin's config, writing its logs under external
 * syvitor/plugins/[plugin]/log/[task]. mTask holds the running logger; it stays null while the
 * plugin config or the logger program is missing.
 */
public class LightDiagRevealerService extends Service {

    /**
     * MonitorMI also uses this name, looking for a process named exactly this.
     */
    static final String LOGGER = "diag_revealer";

    private final IBinder binder = new LocalBinder();
    private String pluginName;
    private String taskName;
    Process mTask;

    public class LocalBinder extends Binder {
        LightDiagRevealerService getService() {
            return LightDiagRevealerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    void setPluginName(String pluginName) {
        this.pluginName = pluginName;
    }

    void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    void start() {
        // A second start while a logger is held does nothing, so each service holds at most one
        // logger process.
        if (mTask != null) return;
        File config = new File(getFilesDir(), pluginName + ".cfg");
        if (!config.exists()) {
            Log.e("MILab", "Plugin config is missing: " + config.getAbsolutePath());
            return;
        }
        // An empty trimmed answer from command -v is taken to mean the logger cannot be found, and
        // no process is launched.
        if (Valuestore.executeCommand(new String[]{"su", "-c", "command -v " + LOGGER}).trim().isEmpty()) {
            Log.e("MILab", "The logger program is missing: " + LOGGER);
            return;
        }
        try {
            ItemDetailActivity.changePluginProperty(config.getAbsolutePath(), pluginName, taskName);
            File logDir = new File(Environment.getExternalStorageDirectory(),
                    "syvitor/plugins/" + pluginName + "/log/" + taskName);
            logDir.mkdirs();
            // The config path and the log directory go to the logger as two single-quoted
            // arguments.
            mTask = Runtime.getRuntime().exec(new String[]{"su", "-c",
                    "exec " + LOGGER + " '" + config.getAbsolutePath() + "' '" + logDir.getAbsolutePath() + "'"});
        } catch (IOException e) {
            Log.e("MILab", "Cannot start the logger: " + e);
            // Keeps mTask null, so a later start call tries the whole launch again.
            mTask = null;
        }
    }

    void stop() {
        if (mTask != null) {
            mTask.destroy();
            // Clearing the field lets a later start launch a fresh logger, and it makes
            // insertCustomMsg return at once.
            mTask = null;
        }
    }

    /**
     * Hands a custom message to the running logger as a packet it appends to its log.
     */
    void insertCustomMsg(String s) {
        if (mTask == null) return;
        try {
            mTask.getOutputStream().write(DmCollector.generateCustomPkt(s));
            // The flush sends the packet to the logger now, rather than leaving it in the stream's
            // buffer.
            mTask.getOutputStream().flush();
        } catch (IOException e) {
            Log.e("MILab", "Cannot write to the logger: " + e);
        }
    }
}
