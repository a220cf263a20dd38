/*
 * Uploads logs to the remote server in one of two modes picked by the constructor's type string.
 * In device-log mode a background task posts each file in the external StatusLogcat folder with an
 * issue and description, deletes accepted files and shows the outcome in a dialog. Otherwise the
 * task first downloads the task and plugin name-to-id lists. It then walks the task and plugin log
 * folders, posts each file with retries and moves accepted ones to the external MI-LAB folder,
 * which is trimmed to a size limit. The id maps and the success and failure counters are fields
 * shared by the walkers, the post methods and the task callbacks that build the final summary.
 */
package net.syvitor.milab;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

class UploadLogs {

    /**
     * Application context taken from the constructor's activity, used for preferences, the Wi-Fi
     * and notification services and string resources.
     */
    private final Context thisContext;
    /**
     * The activity itself, used where a window or activity resources are needed: toasts, the
     * progress dialog, broadcasts and the server URL string.
     */
    private final Activity thisActivity;

    /**
     * Root of the task folders; each direct subfolder is named after a task and may hold a log
     * folder that uploadTaskLogs walks.
     */
    private File dirMILab;
    /**
     * Root of the plugin folders; each subfolder is named after a plugin, and its log folder holds
     * one folder per task.
     */
    private File dirPlugins;
    /**
     * External destination for accepted task and cellular logs; cleanDirectory keeps the total
     * size of its plain files near long_max_storage.
     */
    private File dirExternalMILab;
    /**
     * Source folder for device-log mode; its files are deleted, not moved, once the server accepts
     * them.
     */
    private File dirStatusLogcat;
    /**
     * Created only in the task/cellular branch of the constructor and only when monitorDevice is
     * false; onCancelled and the task branch of onPostExecute stop it under the same condition.
     */
    private MonitorNetwork monitorNetwork;
    /**
     * Plugin name to server id, filled in doInBackground from the plugin list; postCellularLog
     * sends the id, and a name missing here ends the retry loop in traverseForMi2log. A repeated
     * name keeps the last id read.
     */
    private Map<String, String> mapPlugins = new HashMap<>();
    /**
     * Task name to server id, filled from the task list before any file is walked; both post
     * methods send the id, and a missing name ends both retry loops.
     */
    private Map<String, String> mapTasks = new HashMap<>();
    /**
     * Read from the DeviceInfo preferences in doInBackground before any device log is posted;
     * postDeviceLog prefixes file names with it and also sends it as the device_id field.
     */
    private String device_id;

    /**
     * The constructor's type string. When it contains "device_log" it must carry at least three
     * ';'-separated fields: for "device_log;Crash;Screen froze", doInBackground takes issue
     * "Crash" and description "Screen froze". traverseForDeviceLog treats "--" in both as nothing
     * to report.
     */
    private String uploadLogType;
    /**
     * Size limit in whole megabytes for dirExternalMILab, parsed from the string preference
     * key_storage with a default of "20000"; cleanDirectory compares the folder size divided twice
     * by 1024 against it.
     */
    private long long_max_storage;
    /**
     * Counts cellular logs the server confirmed. This and the three counters below start at zero
     * for each UploadLogs object, and onCancelled and onPostExecute read them to build the
     * summary.
     */
    private int countCellularLogsUploaded = 0;
    /**
     * Incremented by postCellularLog when a POST got a response that was not a 200 carrying the
     * confirmation text. Missing ids, a missing token, cancellation and connection errors return
     * before it.
     */
    private int countCellularLogsUploadedFail = 0;
    /**
     * Counts task logs confirmed by the server in postTaskLog.
     */
    private int countTaskLogsUploaded = 0;
    /**
     * Incremented by postTaskLog once per unconfirmed attempt, retries included. An unknown task,
     * a missing token and connection errors return earlier and are not counted.
     */
    private int countTaskLogsUploadedFail = 0;
    /**
     * Preference monitor_device. When it is true, updateStatus queues status entries and no
     * MonitorNetwork is created. When it is false, updateStatus empties the shared queue instead.
     */
    private boolean monitorDevice;
    /**
     * Last status object queued by updateStatus; every queued change replaces it with a new
     * object.
     */
    private JSONObject uploadStatus;
    /**
     * Name of the last queued status. Repeated calls with the same value, such as "uploading" for
     * every file, queue only one entry until another status comes in between.
     */
    private String previousStatus = "";

    // Notification for uploading
    private NotificationCompat.Builder mBuilder;
    /**
     * Task started by the constructor; it stays null when the no-Wi-Fi branch is taken. The
     * walkers receive it as a parameter so they can check for cancellation and request it.
     */
    fetchAndUpload instance;
    /**
     * Every notify and cancel uses this id, so each progress message replaces the previous
     * notification and the end callbacks remove it.
     */
    private final int notification_id = 326; // notification id
    /**
     * Must match the channel registered on Android 8.0 and later, because there a notification
     * posted to an unregistered channel is not shown.
     */
    private final String notification_channel_id = "milab_channel"; // notification channel id
    /**
     * Set only in the task/cellular branch; device-log mode never uses the notification.
     */
    private NotificationManager notificationManager;
    /**
     * Progress dialog of device-log mode. reportProgress dismisses the current one before showing
     * its replacement, and the OK button dismisses whatever this field holds.
     */
    private AlertDialog dialog;

    UploadLogs(Activity activity, String str) {
        // Uploads device logs when the type contains "device_log". Otherwise, it uploads task logs and cellular logs
        thisActivity = activity;
        thisContext = activity.getApplicationContext();
        uploadStatus = new JSONObject();
        // Load shared preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(thisContext);
        // Long.valueOf parses the stored text, so a non-numeric value throws NumberFormatException
        // here and no task starts.
        long_max_storage = Long.valueOf(preferences.getString("key_storage", "20000"));
        monitorDevice = preferences.getBoolean("monitor_device", false);
        // Read here only to decide whether to start without Wi-Fi; the walkers read the same
        // preference again before each file.
        boolean uploadCellular = preferences.getBoolean("key_upload_cellular", false);

        dirMILab = new File(activity.getFilesDir(), "MILab");
        File dirSyviTor = new File(activity.getFilesDir(), "SyviTor");
        dirPlugins = new File(dirSyviTor, "Plugins");
        // Accepted logs go to external storage, outside the app's private files, which is why
        // moveFile copies across the two storages instead of renaming.
        dirExternalMILab = new File(Environment.getExternalStorageDirectory(), "MI-LAB");
        dirStatusLogcat = new File(dirExternalMILab, "StatusLogcat");
        uploadLogType = str;
        // Device-log mode starts at once, with no Wi-Fi check and no notification; its progress
        // goes to a dialog instead.
        if (str.contains("device_log")) {
            //Device Log
            instance = new fetchAndUpload(thisActivity);
            // The thread pool executor lets this task run alongside other AsyncTasks instead of
            // waiting behind them on the default serial executor.
            instance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (uploadCellular || !isWiFiConnectionOFF()) {
            //Cellular and Task Log
            notificationManager = (NotificationManager) thisActivity.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist from API 26 on. Creating a channel with an id that
            // already exists does not add a second one, so this can run on every upload.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                CharSequence name = "MI-LAB Logs Upload Notifications";
                String description = "Notify when MI-Lab is trying to upload logs";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(notification_channel_id, name, importance);
                channel.setDescription(description);
                channel.enableVibration(false);
                notificationManager.createNotificationChannel(channel);
            }
            // setProgress(0, 0, true) shows an indeterminate bar, since the number of files is not
            // known before the walk.
            mBuilder = new NotificationCompat.Builder(thisContext, notification_channel_id)
                    .setSmallIcon(R.drawable.ic_upload)
                    .setContentTitle("MI-LAB Notification")
                    .setContentText("Searching and uploading logs......")
                    .setAutoCancel(true)
                    .setProgress(0, 0, true);
            if (!monitorDevice)
                monitorNetwork = new MonitorNetwork(thisContext);
            // Marked busy before the task starts; onPostExecute and onCancelled clear it in this
            // mode, and the else branch below clears it when nothing starts.
            StatusVariable.uploadBusy = true;
            instance = new fetchAndUpload(thisActivity);
            instance.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            Toast.makeText(thisActivity, "Uploading aborted, no Wi-Fi connection.", Toast.LENGTH_LONG).show();
            // Queued only when monitorDevice is true; see updateStatus.
            updateStatus("no_WiFi", "");
            StatusVariable.uploadBusy = false;
        }
    }


    /**
     * Background job for both modes; progress values are message strings. The result is 1, 0 or 2
     * from traverseForDeviceLog in device-log mode, or -1 when the task or plugin list cannot be
     * fetched and 0 after the upload walk. onPostExecute reads the result only in device-log mode;
     * otherwise a -1 leaves all counters at zero and so reports that there were no logs.
     */
    class fetchAndUpload extends AsyncTask<Void, String, Integer> {
        /**
         * Same activity as the outer field, which this one hides inside the class.
         */
        Activity thisActivity;
        fetchAndUpload(Activity activity) {
            thisActivity = activity;
        }

        @Override
        public void onPreExecute() {
            if (uploadLogType.contains("device_log")) {
                reportProgress(true, thisContext.getResources().getString(R.string.reporting_to_server));
            } else {
                updateStatus("check", "");
                notificationManager.notify(notification_id, mBuilder.build());
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            if (uploadLogType.contains("device_log")) {
                SharedPreferences sharedPreferences = thisContext.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
                device_id = sharedPreferences.getString("id", "");
                // Fields 1 and 2 of the split are used, so a description that itself contains ';'
                // is cut at the first one.
                String issue = uploadLogType.split(";")[1];
                String description = uploadLogType.split(";")[2];
                return traverseForDeviceLog(dirStatusLogcat, issue, description);
            }

            try {
                // Fetch task info
                publishProgress("Connecting with remote server ......");
                // Both lists are fetched before any file is walked, because every post needs the
                // server ids from mapTasks and mapPlugins.
                URL urlTaskAll = new URL(thisActivity.getResources().getText(R.string.strMILabBasicUrl) + "/alltaskjson");
                HttpURLConnection connTaskAll = (HttpURLConnection) urlTaskAll.openConnection();

                SharedPreferences prefs = thisActivity.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                // Session cookie built from the stored login values; a missing value becomes the
                // text "null" in the header through string concatenation.
                String cookie = "csrftoken=" + prefs.getString("CsrfToken", null) + ";sessionid=" + prefs.getString("SessionID", null);
                connTaskAll.setRequestProperty("Cookie", cookie);
                connTaskAll.connect();
                JsonParser parser = new JsonParser();
                // The reply is parsed as one JSON object whose "Tasks" array holds objects with
                // name and id members.
                JsonObject jsonObject = parser.parse(new InputStreamReader((InputStream) connTaskAll.getContent())).getAsJsonObject();
                JsonArray records = jsonObject.getAsJsonArray("Tasks");
                JsonObject subObject = null;

                for (int i = 0; i < records.size(); i++) {
                    subObject = records.get(i).getAsJsonObject();
                    // Ids are kept as strings because they go into form fields unchanged.
                    mapTasks.put(subObject.get("name").getAsString(), subObject.get("id").getAsString());
                }
            } catch (IOException | JsonParseException | IllegalStateException e) {   // also a reply that is not JSON
                e.printStackTrace();
                // Returning -1 skips the whole upload, so onPostExecute finds all counters at
                // zero.
                return -1;
            }

            try {
                // Fetch plugin info
                URL url = new URL(thisActivity.getResources().getText(R.string.strMILabBasicUrl) + "/allpluginjson");
                HttpURLConnection con = (HttpURLConnection) url.openConnection();

                SharedPreferences prefs = thisActivity.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                String cookie = "csrftoken=" + prefs.getString("CsrfToken", null) + ";sessionid=" + prefs.getString("SessionID", null);
                con.setRequestProperty("Cookie", cookie);
                con.connect();
                JsonParser parser = new JsonParser();
                JsonObject jsonObject = parser.parse(new InputStreamReader((InputStream) con.getContent())).getAsJsonObject();
                JsonArray records = jsonObject.getAsJsonArray("Plugins");
                JsonObject subObject;

                for (int i = 0; i < records.size(); i++) {
                    subObject = records.get(i).getAsJsonObject();
                    mapPlugins.put(subObject.get("name").getAsString(), subObject.get("id").getAsString());
                }
            } catch (IOException | JsonParseException | IllegalStateException e) {
                e.printStackTrace();
                // As with the task list, a failure here stops before any file is touched, even
                // though mapTasks may already be filled.
                return -1;
            }
            // Upload logs
            Log.i("MILab", "mapTasks: " + mapTasks.toString());
            Log.i("MILab", "mapPlugins: " + mapPlugins.toString());
            publishProgress("Finished fetching, start to upload logs ......");
            // Task logs go first, then cellular logs; a cancellation during the first walk makes
            // the second stop at its first file.
            uploadTaskLogs(this);
            uploadCellularLogs(this);
            // 0 only says the walk ran; the results for each file are in the counters.
            return 0;
        }

        /**
         * Called by the walkers on the background thread. The message reaches onProgressUpdate on
         * the UI thread, and previousStatus keeps "uploading" from being queued again for each
         * file.
         */
        void doProgress(String progress) {
            publishProgress(progress);
            updateStatus("uploading", "");
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            StatusVariable.uploadBusy = false;
            notificationManager.cancel(notification_id);
            String message = "Uploading is cancelled: " + countCellularLogsUploaded + " cellular log(s) and " +
                    countTaskLogsUploaded + " task log(s). Fail to upload: " + countCellularLogsUploadedFail + " cellular log(s) and " +
                    countTaskLogsUploadedFail + " task log(s).";
            Toast.makeText(thisActivity, message, Toast.LENGTH_LONG).show();
            updateStatus("canceled", "");
            if (!monitorDevice) {
                monitorNetwork.stop();
            }
        }

        @Override
        protected void onPostExecute(Integer integer){
            super.onPostExecute(integer);
            if (uploadLogType.contains("device_log")) {
                String reportStatus = "No issue to be reported";
                if (integer == 1) {
                    reportStatus = "Finish reporting issue";
                } else if (integer == 0) {
                    reportStatus = "Fail to report issue. Please try again later.";
                }
                reportProgress(false, reportStatus);
            } else {
                StatusVariable.uploadBusy = false;
                notificationManager.cancel(notification_id);

                // All four counters at zero covers both an empty walk and a -1 result from failed
                // list fetches.
                if ( countCellularLogsUploaded == 0 &&
                     countCellularLogsUploadedFail == 0 &&
                     countTaskLogsUploaded == 0 &&
                     countTaskLogsUploadedFail == 0 ) {
                    Toast.makeText(thisActivity, "No logs for uploading.", Toast.LENGTH_SHORT).show();
                    updateStatus("no_logs", "");
                } else {
                    String message = "Uploading finished: " + countCellularLogsUploaded + " cellular log(s) and " +
                            countTaskLogsUploaded + " task log(s). "
                            + "Fail to upload: " + countCellularLogsUploadedFail + " cellular log(s) and " +
                            countTaskLogsUploadedFail + " task log(s).";
                    Toast.makeText(thisActivity, message, Toast.LENGTH_LONG).show();
                    // The description carries the success counts; 3 cellular and 2 task logs give
                    // "cellular#3&task#2".
                    updateStatus("complete", "cellular#"+countCellularLogsUploaded+"&task#"+countTaskLogsUploaded);
                }
                // Same condition as in the constructor, which creates monitorNetwork only when it
                // holds.
                if (!monitorDevice) {
                    monitorNetwork.stop();
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            // BigTextStyle lets long file paths show in full when the notification is expanded,
            // and notifying with the same id updates the existing notification.
            mBuilder.setStyle(new NotificationCompat.BigTextStyle()
                    .bigText(values[0]));
            mBuilder.setContentText(values[0]);
            notificationManager.notify(notification_id, mBuilder.build());
        }
    }

    /**
     * Reports Wi-Fi as off when the radio is disabled or when it is on but not joined to a network
     * (network id -1). It does not test whether the network reaches the server.
     */
    private boolean isWiFiConnectionOFF() {
        WifiManager mWifiManager = (WifiManager) thisContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!mWifiManager.isWifiEnabled()) {
            return true;
        }
        WifiInfo info = mWifiManager.getConnectionInfo();
        if (info.getNetworkId() == -1) {
            return true;
        }
        return false;
    }

    /**
     * Walks two levels: each directory under dirPlugins is a plugin name, and each directory in
     * its log folder except "uploaded" is a task name passed with it to traverseForMi2log. Plain
     * files lying directly in a log folder are not uploaded.
     */
    private void uploadCellularLogs(fetchAndUpload instance) {
        // dirPlugins: /data/data/net.syvitor.milab/files/SyviTor/Plugins
        // pluginDirs: /data/data/net.syvitor.milab/files/SyviTor/Plugins/*
        // logDirs: /data/data/net.syvitor.milab/files/SyviTor/Plugins/*/log/*
        if (dirPlugins.exists() && dirPlugins.isDirectory()) {
            File[] pluginDirs = dirPlugins.listFiles();
            // listFiles returns null when the folder cannot be read, and the loop condition treats
            // that as an empty folder.
            for (int i = 0; pluginDirs != null && i < pluginDirs.length; i++) {
                File dirPlugin = pluginDirs[i];
                if (dirPlugin.isDirectory()) {
                    String plugin_name = dirPlugin.getName();
                    File dirLog = new File(dirPlugin, "log");
                    if (dirLog.exists() && dirLog.isDirectory()) {
                        File[] logDirs = dirLog.listFiles();
                        for (int j = 0; logDirs != null && j < logDirs.length; j++) {
                            File dirLogTask = logDirs[j];
                            if (dirLogTask.isDirectory() && !dirLogTask.getName().equals("uploaded")) {  // skip log/uploaded dir
                                String task_name = dirLogTask.getName();
                                traverseForMi2log(dirLogTask, plugin_name, task_name, dirExternalMILab, instance);
                            }
                        }
                    }
                }
            }
        } else {
            Log.w("MILab", dirPlugins.getAbsolutePath() + " doesn't exist, skip uploading cellular logs.\n");
        }
    }

    /**
     * Each directory under dirMILab is taken as a task name, and traverseForTasklog uploads its
     * log folder and every subfolder under that name. Entries without a log folder are skipped.
     */
    private void uploadTaskLogs(fetchAndUpload instance) {
        // dirMILab: /data/data/net.syvitor.milab/files/MILab
        // tasDirs: /data/data/net.syvitor.milab/files/MILab/*
        // logDir: /data/data/net.syvitor.milab/files/MILab/*/log
        if (dirMILab.exists() && dirMILab.isDirectory()) {
            File[] taskDirs = dirMILab.listFiles();
            for (int i = 0; taskDirs != null && i < taskDirs.length; i++) {
                File dirTaskMILab = taskDirs[i];
                if (dirTaskMILab.isDirectory()) {
                    String task_name = dirTaskMILab.getName();
                    File dirLog = new File(dirTaskMILab, "log");
                    if (dirLog.exists() && dirLog.isDirectory()) {
                        traverseForTasklog(dirLog, task_name, dirExternalMILab, instance);
                    }
                }
            }
        } else {
            Log.w("MILab", dirMILab.getAbsolutePath() + " doesn't exist, skip uploading task logs.\n");
        }
    }


    /**
     * Posts every file in srcDir and its subfolders under one plugin and task name, retries
     * failures, and moves accepted files flat into dstDir. The cellular-upload preference is read
     * again on each call, so a change takes effect from the next folder visited.
     */
    private void traverseForMi2log(File srcDir, String plugin_name, String task_name, File dstDir, fetchAndUpload instance) {
        // srcDir: /data/data/net.syvitor.milab/files/SyviTor/Plugins/*/log/*
        // dstDir: /mnt/sdcard/MI-LAB
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(thisContext);
        boolean uploadCellular = preferences.getBoolean("key_upload_cellular", false);

        // The destination is created up front so moveFile can open a file in it.
        if (!dstDir.exists() || !dstDir.isDirectory()) {
            dstDir.mkdirs();
        }

        if (srcDir.exists()) {
            File[] logFiles = srcDir.listFiles();
            for (int i = 0; logFiles != null && i < logFiles.length; i++) {
                // Checked before each entry, so a cancellation ends the walk between files.
                if (instance.isCancelled()) break;
                // Without cellular permission, losing Wi-Fi cancels the whole task, not just this
                // folder, and onCancelled then reports the partial counts.
                if (!uploadCellular && isWiFiConnectionOFF()) {
                    instance.cancel(true);
                    break;
                } else {
                    File logFile = logFiles[i];
                    if (!logFile.isDirectory()) {
                        Log.i("MILab", "Upload cellular log: " + logFile.getAbsolutePath() + ", " + plugin_name + ", " + task_name);
                        instance.doProgress("Upload cellular log: " + logFile.getAbsolutePath());

                        boolean isSucc = postCellularLog(logFile, plugin_name, task_name, instance);
                        // Retries every 5 s. The loop ends on success, on a vanished file
                        // (postCellularLog returns true for it), on cancellation, or, with cellular
                        // uploads off, on Wi-Fi loss; a file whose plugin or task the server does not
                        // list is not retried. Each attempt that gets a non-success response adds to
                        // countCellularLogsUploadedFail, so one file can count several failures.
                        // When the loop ends without success, the file stays where it is.
                        for (int retry_count = 1; !isSucc && !instance.isCancelled()
                                && mapPlugins.containsKey(plugin_name) && mapTasks.containsKey(task_name); ++retry_count) {
                            if (!uploadCellular && isWiFiConnectionOFF()) {
                                instance.cancel(true);
                                break;
                            }
                            instance.doProgress("Retry " + retry_count + " time(s) to upload cellular log: " + logFile.getAbsolutePath());
                            try {
                                // If cancel(true) interrupts this thread, the sleep ends early,
                                // but the next attempt still runs before the loop condition sees
                                // the cancellation.
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            isSucc = postCellularLog(logFile, plugin_name, task_name, instance);
                        }

                        // Only accepted files leave the log folder. The destination keeps only the
                        // base name, so a file with the same name already in dstDir is replaced.
                        if (isSucc) {
                            try {
                                moveFile(logFile, new File(dstDir, logFile.getName()));
                                // The size limit is checked after each move, so the folder is
                                // trimmed as soon as a move pushes it over.
                                cleanDirectory();
                            } catch (IOException e) {
                                // If the copy throws, the source file stays in its log folder and
                                // is found and posted again on a later run.
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // Subfolders are uploaded under the same plugin and task names.
                        traverseForMi2log(logFile, plugin_name, task_name, dstDir, instance);
                    }
                }
            }
        }
    }

    /**
     * Same walk as traverseForMi2log but for task logs. The Wi-Fi check comes before the
     * cancellation check, and retries depend only on the task name being in mapTasks.
     */
    private void traverseForTasklog(File srcDir, String task_name, File dstDir, fetchAndUpload instance) {

        // srcDir: /data/data/net.syvitor.milab/files/MILab/*/log
        // dstDir: /mnt/sdcard/MI-LAB
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(thisContext);
        boolean uploadCellular = preferences.getBoolean("key_upload_cellular", false);

        if (!dstDir.exists() || !dstDir.isDirectory()) {
            dstDir.mkdirs();
        }
        if (srcDir.exists()) {
            File[] logFiles = srcDir.listFiles();
            for (int i = 0; logFiles != null && i < logFiles.length; i++) {
                if (!uploadCellular && isWiFiConnectionOFF()) {
                    instance.cancel(true);
                    break;
                } else if (instance.isCancelled()) {
                    break;
                } else {
                    File logFile = logFiles[i];
                    if (!logFile.isDirectory()) {
                        Log.i("MILab", "Upload task log: " + logFile.getAbsolutePath() + ", " + task_name);
                        instance.doProgress("Upload task log: " + logFile.getAbsolutePath());
                        boolean isSucc = postTaskLog(logFile, task_name, instance);

                        // Retries every 5 s with no limit while the task name is known, the task
                        // is not cancelled and Wi-Fi rules allow it. Each unconfirmed response
                        // adds to countTaskLogsUploadedFail, so one file can count several
                        // failures.
                        for (int retry_count = 1; !isSucc && !instance.isCancelled() && mapTasks.containsKey(task_name); ++retry_count) {
                            if (!uploadCellular && isWiFiConnectionOFF()) {
                                instance.cancel(true);
                                break;
                            }
                            instance.doProgress("Retry " + retry_count + " time(s) to upload cellular log: " + logFile.getAbsolutePath());
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            isSucc = postTaskLog(logFile, task_name, instance);
                        }

                        if (isSucc) {
                            try {
                                moveFile(logFile, new File(dstDir, logFile.getName()));
                                cleanDirectory();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        traverseForTasklog(logFile, task_name, dstDir, instance);
                    }
                }
            }
        }
    }



    // Reports the error logs in the StatusLogcat directory to the server and deletes the uploaded ones.
    // Returns 1 on success, 0 on failure and 2 when there is nothing to report.
    private Integer traverseForDeviceLog(File srcDir, String issue, String description) {
        // srcDir: /mnt/sdcard/MI-LAB/StatusLogcat
        // No need to move the file

        if (!srcDir.exists() || !srcDir.isDirectory()) {
            // Creating the folder on first use means an absent folder is listed as empty and leads
            // to the issue-only or nothing-to-report branch.
            srcDir.mkdirs();
        }

        if (srcDir.exists()) {
            File[] logFiles = srcDir.listFiles();
            if (logFiles != null && logFiles.length != 0) {   // null: the folder cannot be listed
                // Each file gets a single attempt; this mode has no retry.
                for (File logFile : logFiles) {
                    Log.i("MILab", "Upload device log: " + logFile.getAbsolutePath());
                    boolean isSucc = postDeviceLog(logFile, issue, description);
                    if (isSucc) {
                        // Device logs are deleted rather than moved once accepted.
                        logFile.delete();
                    }
                }
                // Success means the folder is empty afterwards: with three files of which one is
                // rejected, one file remains and the result is 0.
                return srcDir.listFiles().length == 0 ? 1 : 0;
            } else if (!issue.equals("--") || !description.equals("--")) {
                // Check if there are no error logs in logcat folder but only one description in query
                Log.d("test", issue);
                // With no files, a report is still sent when the issue or the description differs
                // from the "--" placeholder, and postDeviceLog then sends the text "empty" as the
                // file body.
                boolean isSucc = postDeviceLog(null, issue, description);
                return isSucc ? 1 : 0;
            } else {
                // No files, and both fields are "--": nothing to report.
                return 2;
            }
        }
        // Reached only when the folder could not be created.
        return 2;
    }

    //Move old or unused logs automatically from internal storage to folder in SDCARD
    private static void moveFile(File sourceFile, File destFile) throws IOException {

        // Copies through channels and then deletes, instead of renaming. File.renameTo does not
        // work across mount points, and the source is in app-internal storage while the
        // destination is on external storage. The source is deleted only once the copy has
        // completed.
        FileChannel source = null;
        FileChannel destination = null;
        try {
            // FileOutputStream creates the destination, or truncates an existing file of the same
            // name.
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            source.transferTo(0, source.size(), destination);
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
        // Reached only when the copy and both closes completed without an exception.
        sourceFile.delete();
    }

    /**
     * Sums only the plain files directly in dirExternalMILab; subfolders such as StatusLogcat are
     * neither counted nor emptied.
     */
    private void cleanDirectory() {
        List<File> files = new ArrayList<>();
        File[] allFiles = dirExternalMILab.listFiles();
        long folderSize = 0;
        for (File file : allFiles) {
            if (!file.isDirectory()) {
                folderSize += file.length();
                files.add(file);
            }
        }

        // Sizes are truncated to whole megabytes. With a limit of 20, a folder of 21 000 000 bytes
        // counts as 20 MB and nothing is deleted; deletion starts at 22 020 096 bytes, which is 21
        // MB.
        if (folderSize / 1024 / 1024 < long_max_storage)
            return;

        // Sorts oldest first by modification time so the loop below deletes the oldest logs first.
        // The comparator returns the sign because the long difference may not fit in an int.
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                long diff = f1.lastModified() - f2.lastModified();
                if (diff > 0) {
                    return 1;
                } else if (diff == 0) {
                    return 0;
                } else {
                    return -1;
                }
            }
        });

        int i = 0;
        // With a limit of 20 and files of 8, 7 and 10 MB in that age order (25 MB), deleting the 8
        // MB file leaves 17 MB and the loop stops.
        while (folderSize / 1024 / 1024 > long_max_storage) {
            File fileToDelete = files.get(i++);
            folderSize -= fileToDelete.length();
            // folderSize drops even when delete fails, so a file that cannot be deleted does not
            // keep the loop on it.
            fileToDelete.delete();
        }
    }

    /**
     * Posts one cellular log as multipart form data with its plugin and task ids and the metadata
     * from the file's extended attributes. Returns true for a confirmed upload and for a file that
     * no longer exists, false otherwise; only a completed response without confirmation is counted
     * as a failure.
     */
    private boolean postCellularLog(File cLog, String plugin, String task, fetchAndUpload instance) {
        if (!cLog.exists()) {
            return true;
        }

        try {
            // Metadata is read from user extended attributes on the log file through XAttrNative;
            // a null roundinfo leaves its form part out.
            String roundinfo = XAttrNative.getxattr(cLog.getAbsolutePath(), "user.roundinfo");
            Log.i("postCellularLog:", String.valueOf(roundinfo));
            String pversion = XAttrNative.getxattr(cLog.getAbsolutePath(), "user.pluginversion");
            Log.i("postCellularLog:", String.valueOf(pversion));
            String model = XAttrNative.getxattr(cLog.getAbsolutePath(), "user.model");
            Log.i("postCellularLog:", String.valueOf(model));
            String operator = XAttrNative.getxattr(cLog.getAbsolutePath(), "user.operator");
            Log.i("postCellularLog:", String.valueOf(operator));

            URL url = new URL(thisActivity.getResources().getText(R.string.strMILabBasicUrl) + "/cellularlogs/create/");
            HttpURLConnection con = null;
            // This first connection only fetches headers: getHeaderFields makes the request, and
            // the token comes from the csrftoken Set-Cookie. For "csrftoken=abc; Path=/" the text
            // before the first ';' is "csrftoken=abc", and the part after '=' is "abc".
            con = (HttpURLConnection) url.openConnection();
            String csrf = null;
            Map<String, List<String>> headerFields = con.getHeaderFields();
            List<String> cookiesHeader = headerFields.get("Set-Cookie");
            if (cookiesHeader != null) {
                for (String cookie : cookiesHeader) {
                    if (cookie.contains("csrftoken")) {
                        csrf = cookie.split(";")[0].split("=")[1];
                        break;
                    }
                }
            }

            // Without a token nothing is posted; the caller's retry loop tries again after its
            // wait, and no failure is counted.
            if (csrf == null)
                return false;

            // A used HttpURLConnection cannot send a second request, so the POST gets a fresh
            // connection to the same URL.
            con.disconnect();

            con = (HttpURLConnection) url.openConnection();
            // 5 s to connect and 5 minutes (1000 * 60 * 5 ms) to read the response.
            con.setConnectTimeout(5000);
            con.setReadTimeout(1000 * 60 * 5);
            con.setUseCaches(false);
            con.setDoOutput(true);
            // Chunked streaming sends the body as it is written instead of buffering it all to
            // compute a length; 0 selects the default chunk size.
            con.setChunkedStreamingMode(0);

            // Use a post method.
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            // The token goes both in this cookie and in the csrfmiddlewaretoken form field written
            // below.
            con.setRequestProperty("Cookie", "csrftoken=" + csrf);
            con.setRequestProperty("Cache-Control", "no-cache");

            // Fixed multipart boundary: each part opens with "--" plus the boundary plus CRLF, and
            // the body ends with "--" plus the boundary plus "--".
            String boundary = "*****";
            con.setRequestProperty("Content-Type",
                    "multipart/form-data;" + "boundary=" + boundary);

            DataOutputStream request = new DataOutputStream(
                    con.getOutputStream());

            String crlf = "\r\n";
            String twoHyphens = "--";
            request.writeBytes(twoHyphens + boundary + crlf);

            // csrf token
            request.writeBytes("Content-Disposition: form-data; name=\"csrfmiddlewaretoken\""
                    + crlf);
            request.writeBytes(crlf);
            request.write(csrf.getBytes());
            request.writeBytes(crlf);

            // parameters
            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"model\""
                    + crlf);
            request.writeBytes(crlf);
            // writeBytes keeps only the low byte of each char, so non-ASCII model or operator text
            // is sent altered.
            request.writeBytes(model);
            request.writeBytes(crlf);

            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"operator\""
                    + crlf);
            request.writeBytes(crlf);
            request.writeBytes(operator);
            request.writeBytes(crlf);

            // log file
            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"logfile\";"
                    + " filename=\"" + cLog.getName() + "\"" + crlf);
            request.writeBytes("Content-Type: application/octet-stream" + crlf);
            request.writeBytes(crlf);

            int iBufSize = 1024;
            FileInputStream fis = new FileInputStream(cLog);
            // Reads in chunks of at most 1024 bytes sized by available(), and the buffer takes the
            // first chunk's size. A 2500-byte file goes out as 1024, 1024 and 452 bytes; after
            // that available() is 0, the zero-length read returns 0 and the loop ends.
            int avail = Math.min(fis.available(), iBufSize);
            byte[] ibuf = new byte[avail];
            int bytesRead = fis.read(ibuf, 0, avail);

            while (bytesRead > 0) {
                try {
                    // Checked for each chunk, so a cancelled task stops in the middle of a file;
                    // the partial request is dropped and nothing is counted.
                    if (instance.isCancelled()) {
                        request.close();
                        fis.close();
                        return false;
                    }
                    request.write(ibuf, 0, avail);
                    avail = Math.min(fis.available(), iBufSize);
                    bytesRead = fis.read(ibuf, 0, avail);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            fis.close();
            request.writeBytes(crlf);

            // plugin id
            request.writeBytes(twoHyphens + boundary + crlf);
            // An unknown plugin name ends the post without counting a failure, and
            // traverseForMi2log does not retry it because the name is missing from mapPlugins.
            if (mapPlugins.get(plugin) == null) {
                con.disconnect();
                return false;
            }

            request.writeBytes(
                    "Content-Disposition: form-data; name=\"plugin\"" + crlf);
            request.writeBytes(crlf);
            request.writeBytes(mapPlugins.get(plugin));
            request.writeBytes(crlf);

            // plugin version
            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes(
                    "Content-Disposition: form-data; name=\"pluginversion\"" + crlf);
            request.writeBytes(crlf);
            request.writeBytes(pversion);
            request.writeBytes(crlf);

            // roundinfo
            request.writeBytes(twoHyphens + boundary + crlf);
            // The delimiter after roundinfo is written only together with it, so exactly one
            // delimiter comes before the task part in both cases.
            if ( roundinfo != null ) {
                request.writeBytes(
                        "Content-Disposition: form-data; name=\"roundinfo\"" + crlf);
                request.writeBytes(crlf);
                request.writeBytes(roundinfo);
                request.writeBytes(crlf);
                request.writeBytes(twoHyphens + boundary + crlf);
            }

            // task id
            if (mapTasks.get(task) == null) {
                con.disconnect();
                return false;
            }

            request.writeBytes(
                    "Content-Disposition: form-data; name=\"task\"" + crlf);
            request.writeBytes(crlf);
            request.writeBytes(mapTasks.get(task));
            request.writeBytes(crlf);

            request.writeBytes(twoHyphens + boundary + crlf);
            // A guest or a null username sends an empty created_by value; both branches end with
            // the closing delimiter.
            if (StatusVariable.username != null && !StatusVariable.username.equals("guest")) {
                request.writeBytes(
                        "Content-Disposition: form-data; name=\"created_by\"" + crlf);
                request.writeBytes(crlf);
                request.writeBytes(StatusVariable.username);
                request.writeBytes(crlf);
                request.writeBytes(twoHyphens + boundary + twoHyphens);
            } else {
                request.writeBytes(
                        "Content-Disposition: form-data; name=\"created_by\"" + crlf);
                request.writeBytes(crlf);
                request.writeBytes(crlf);
                request.writeBytes(twoHyphens + boundary + twoHyphens);
            }

            request.flush();
            request.close();

            // getResponseCode completes the request and waits for the status line.
            int responseCode = con.getResponseCode();
            boolean isSucc = false;
            // Acceptance needs status 200 and a body line containing the list-page text; a 200
            // without that text counts as a failure.
            if (responseCode == 200) {
                InputStream inputStream = new BufferedInputStream(con.getInputStream());
                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";

                while ((line = responseStreamReader.readLine()) != null) {
                    Log.i("MILab", line);
                    if (line.contains("Complete Cellularlog List")) {
                        isSucc = true;
                        break;
                    }
                }
                responseStreamReader.close();
            }

            if (isSucc) {
                countCellularLogsUploaded++;
                return true;
            } else {
                countCellularLogsUploadedFail++;
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus("lost_http_connection","");
            return false;
        }
    }

    /**
     * Posts one task log with OkHttp: a GET for the CSRF cookie, then a multipart POST with the
     * token, the file, the task id, the version attributes and created_by. A missing file returns
     * true; an unknown task, a missing token or a connection error return false uncounted.
     */
    private boolean postTaskLog(File tasklog, String task, fetchAndUpload instance) {
        if (!tasklog.exists())
            return true;

        try {
            String troundinfo = XAttrNative.getxattr(tasklog.getAbsolutePath(), "user.roundinfo");
            Log.i("postTaskLog: roundinfo", String.valueOf(troundinfo));
            String tversion = XAttrNative.getxattr(tasklog.getAbsolutePath(), "user.taskversion");
            Log.i("postTaskLog: tversion", String.valueOf(tversion));
            // Checked before any network use; the retry loop in traverseForTasklog stops on the
            // same condition.
            if (mapTasks.get(task) == null) {
                Log.e("uploadError", "Task not found: " + task);
                return false;
            }
            // Prepare the HTTP POST request
            String url = thisActivity.getResources().getText(R.string.strMILabBasicUrl).toString()
                    + "/tasklogs/create/";
            // A new client for each file, with the same timeouts as the cellular path: 5 s to
            // connect and 5 minutes to read.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.MINUTES)
                    .build();

            // First, perform a GET request to retrieve the CSRF token
            Request getRequest = new Request.Builder()
                    .url(url)
                    .get()
                    .build();

            String csrf = null;
            Response getResponse = okHttpClient.newCall(getRequest).execute();
            try {
                List<String> cookiesHeader = getResponse.headers("Set-Cookie");
                for (String cookie : cookiesHeader) {
                    if (cookie.contains("csrftoken")) {
                        csrf = cookie.split(";")[0].split("=")[1];
                        break;
                    }
                }
            } finally {
                // Closing the response frees its connection before the POST is sent.
                getResponse.close();
            }

            if (csrf == null) {
                Log.e("uploadError", "CSRF error");
                return false;
            }

            // Build the multipart request body
            RequestBody requestBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return MediaType.parse("application/octet-stream");
                }

                @Override
                public long contentLength() {
                    return tasklog.length();
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // The file is streamed from disk in 4 KB pieces while OkHttp writes the body
                    // instead of being loaded whole; contentLength gives the part an exact length.
                    FileInputStream fis = new FileInputStream(tasklog);
                    try {
                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        while ((bytesRead = fis.read(buffer)) != -1) {
                            if (instance.isCancelled()) {
                                // Cancellation surfaces as an IOException, which the outer catch
                                // turns into a lost_http_connection status and a false result.
                                throw new IOException("Upload cancelled");
                            }
                            sink.write(buffer, 0, bytesRead);
                        }
                    } finally {
                        fis.close();
                    }
                }
            };

            MultipartBody.Builder builder = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("csrfmiddlewaretoken", csrf)
                    .addFormDataPart("logfile", tasklog.getName(), requestBody)
                    .addFormDataPart("task", mapTasks.get(task))
                    .addFormDataPart("taskversion", tversion);
            // roundinfo is optional, as in postCellularLog.
            if ( troundinfo != null )
                builder.addFormDataPart("roundinfo", troundinfo);
            if (StatusVariable.username != null && !StatusVariable.username.equals("guest")) {
                builder.addFormDataPart("created_by", StatusVariable.username);
            } else {
                builder.addFormDataPart("created_by", "");
            }

            MultipartBody requestBodyMultipart = builder.build();

            // Execute the POST request
            Request postRequest = new Request.Builder()
                    .url(url)
                    .header("Cookie", "csrftoken=" + csrf)
                    .post(requestBodyMultipart)
                    .build();

            // isSuccessful accepts any 2xx status, and the whole body is read into a string to
            // look for the confirmation text.
            Response postResponse = okHttpClient.newCall(postRequest).execute();
            try {
                boolean isSucc = false;
                if (postResponse.isSuccessful() && postResponse.body() != null) {
                    String responseBody = postResponse.body().string();
                    if (responseBody.contains("Complete Tasklog List")) {
                        isSucc = true;
                    }
                }

                if (isSucc) {
                    countTaskLogsUploaded++;
                    return true;
                } else {
                    Log.e("uploadError", "Server does not send complete");
                    countTaskLogsUploadedFail++;
                    return false;
                }
            } finally {
                // Closing in finally releases the connection on every return path.
                postResponse.close();
            }
        } catch (IOException e) {
            Log.e("uploadError", "Lost Http connection");
            e.printStackTrace();
            updateStatus("lost_http_connection","");
            return false;
        }
    }


    /**
     * Posts one device log, or an issue-only report when clog is null, with device id, issue,
     * description and created_by. It uses the same token-then-POST sequence as postCellularLog and
     * returns whether the server confirmed, without touching any counter.
     */
    private boolean postDeviceLog(File clog, String issue, String description) {
        try {
            Log.i("MI-Lab", "postDeviceLog roundinfo: " + "30678");
            Log.i("MI-Lab", "postDeviceLog tversion: " + "30678");
            String logFileName = "--";
            if (clog != null) {
                // Device id "d7" and file "logcat_1.txt" give the uploaded name "d7_logcat_1.txt".
                logFileName = device_id + "_" + clog.getName();
            }
            Log.d("upload", issue + description);
            // open a URL connection to the Servlet
            URL url = new URL(thisActivity.getResources().getText(R.string.strMILabBasicUrl) + "/devicelogs/create/");
            HttpURLConnection con = null;

            // we open a connection
            con = (HttpURLConnection) url.openConnection();
            String csrf = null;
            Map<String, List<String>> headerFields = con.getHeaderFields();
            List<String> cookiesHeader = headerFields.get("Set-Cookie");
            if (cookiesHeader != null) {
                for (String cookie : cookiesHeader) {
                    if (cookie.contains("csrftoken")) {
                        csrf = cookie.split(";")[0].split("=")[1];
                        break;
                    }
                }
            }
            Log.e("header", headerFields.toString());
            if (csrf == null) {
                Log.e("csrf", "null");
                return false;
            }

            con.disconnect();
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(5000);
            // The read timeout here is 10 s, against 5 minutes in the cellular path.
            con.setReadTimeout(10000);
            con.setUseCaches(false);
            con.setDoOutput(true);

            // Use a post method.
            con.setRequestMethod("POST");
            con.setRequestProperty("Connection", "Keep-Alive");
            con.setRequestProperty("Cookie", "csrftoken=" + csrf);
            con.setRequestProperty("Cache-Control", "no-cache");

            String boundary = "*****";
            con.setRequestProperty("Content-Type",
                    "multipart/form-data;" + "boundary=" + boundary);

            DataOutputStream request = new DataOutputStream(
                    con.getOutputStream());

            String crlf = "\r\n";
            String twoHyphens = "--";
            request.writeBytes(twoHyphens + boundary + crlf);

            // csrf token
            request.writeBytes("Content-Disposition: form-data; name=\"csrfmiddlewaretoken\"" + crlf);
            request.writeBytes(crlf);
            request.write(csrf.getBytes());
            request.writeBytes(crlf);

            // log file
            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"logfile\";" + " filename=\"" + logFileName + "\"" + crlf);
            request.writeBytes("Content-Type: application/octet-stream" + crlf);
            request.writeBytes(crlf);

            // With no file the logfile part is still sent, named "--" and holding the text
            // "empty".
            if (logFileName.equals("--"))
                request.writeBytes("empty");
            else {
                int iBufSize = 1024;
                FileInputStream fis = new FileInputStream(clog);
                int avail = Math.min(fis.available(), iBufSize);
                byte[] ibuf = new byte[avail];
                int bytesRead = fis.read(ibuf, 0, avail);

                while (bytesRead > 0) {
                    try {
                        request.write(ibuf, 0, avail);
                        avail = Math.min(fis.available(), iBufSize);
                        bytesRead = fis.read(ibuf, 0, avail);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        return false;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }
                }
                fis.close();
            }
            request.writeBytes(crlf);

            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"device_id\"" + crlf);
            request.writeBytes(crlf);
            request.writeBytes(device_id);
            request.writeBytes(crlf);

            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"issue\"" + crlf);
            request.writeBytes(crlf);
            request.writeBytes(issue);
            request.writeBytes(crlf);

            request.writeBytes(twoHyphens + boundary + crlf);
            request.writeBytes("Content-Disposition: form-data; name=\"description\"" + crlf);
            request.writeBytes(crlf);
            request.writeBytes(description);
            request.writeBytes(crlf);

            request.writeBytes(twoHyphens + boundary + crlf);
            if (StatusVariable.username != null && !StatusVariable.username.equals("guest")) {
                request.writeBytes("Content-Disposition: form-data; name=\"created_by\"" + crlf);
                request.writeBytes(crlf);
                request.writeBytes(StatusVariable.username);
                request.writeBytes(crlf);
                request.writeBytes(twoHyphens + boundary + twoHyphens);
            } else {
                request.writeBytes("Content-Disposition: form-data; name=\"created_by\"" + crlf);
                request.writeBytes(crlf);
                request.writeBytes(crlf);
                request.writeBytes(twoHyphens + boundary + twoHyphens);
            }

            request.flush();
            request.close();

            con.setConnectTimeout(1000 * 60 * 5); // 5 minutes
            int responseCode = con.getResponseCode();
            Log.e("==> HTTP", Integer.toString(responseCode));

            boolean isSucc = false;
            // Acceptance needs status 200 and a body line with the same confirmation text that
            // postTaskLog looks for.
            if (responseCode == 200) {
                InputStream inputStream = new BufferedInputStream(con.getInputStream());
                BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";

                while ((line = responseStreamReader.readLine()) != null) {
                    Log.i("MILab", line);
                    if (line.contains("Complete Tasklog List")) {
                        isSucc = true;
                        break;
                    }
                }
                responseStreamReader.close();
            }
            return isSucc;
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus("lost_http_connection","");
            return false;
        }
    }


    /**
     * Queues a status object with name, description and error code in StatusVariable.UploadStatus
     * when monitorDevice is on and the value differs from the previous one. The code comes from
     * StatusVariable.ErrorCode or defaults to 0. With monitoring off the queue is emptied instead.
     */
    private void updateStatus(String value, String description) {
        // Equal consecutive values are dropped: "uploading" sent for every file is queued once,
        // and again only after a different status such as "lost_http_connection".
        if (!previousStatus.equals(value) && monitorDevice) {
            try {
                previousStatus = value;
                uploadStatus = new JSONObject();   // each queued status is an object of its own
                uploadStatus.put("name", value);
                uploadStatus.put("description", description);
                int code = 0;
                if (StatusVariable.ErrorCode.containsKey(value))
                    code = StatusVariable.ErrorCode.get(value);
                uploadStatus.put("error", code);
                StatusVariable.UploadStatus.add(uploadStatus);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (!monitorDevice && !StatusVariable.UploadStatus.isEmpty()) {
            StatusVariable.UploadStatus.clear();
        }
    }

    /**
     * Shows the device-log progress dialog and replaces any earlier one. The loading state shows
     * the spinner and sends the stop-logcat broadcast. The finished state shows the icon and
     * completed title and sends the start-logcat broadcast, so the calls from onPreExecute and
     * onPostExecute bracket the upload.
     */
    private void reportProgress(boolean isLoading, String value) {
        // Close the existing dialog if it's open
        if (dialog != null) {
            dialog.dismiss();
        }
        // Create and show a new dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity, R.style.custom_progress_dialog);
        LayoutInflater inflater = (LayoutInflater) thisActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the dialog supplies its own container.
        View dialogView = inflater.inflate(R.layout.milab_progress, null);
        ProgressBar progressBar = dialogView.findViewById(R.id.progress_bar);
        ImageView progressIcon = dialogView.findViewById(R.id.progress_icon);
        TextView progressText = dialogView.findViewById(R.id.progress_text);
        TextView progressTitle = dialogView.findViewById(R.id.progress_title);

        progressText.setText(value);
        if (isLoading) {
            progressBar.setVisibility(View.VISIBLE);
            progressIcon.setVisibility(View.INVISIBLE);
            thisActivity.sendBroadcast(new Intent("MILab.Status.stopLogcat"));
        } else {
            progressTitle.setText(thisContext.getResources().getString(R.string.complete));
            progressBar.setVisibility(View.INVISIBLE);
            progressIcon.setVisibility(View.VISIBLE);
            thisActivity.sendBroadcast(new Intent("MILab.Status.startLogcat"));
        }

        // Set the OK button click listener
        Button okButton = dialogView.findViewById(R.id.progress_button);
        // Dismisses through the field, which by click time holds the dialog created just below.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismiss the dialog when OK button is clicked
                dialog.dismiss();
            }
        });

        builder.setView(dialogView);
        dialog = builder.create();
        dialog.show();
    }
}
