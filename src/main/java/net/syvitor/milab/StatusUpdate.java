/*
 * onStartCommand makes the service a foreground service on every call, and on its first call it
 * builds the device-info reader, the logcat writer and the battery, network and idle monitors, and
 * registers statusReceiver. Each status broadcast becomes a JSON string in
 * StatusVariable.StatusQueue and schedules report on the single reporter thread. report drains the
 * queues into one POST, stores the device id from the reply and queues the reply's commands.
 * runCommands then carries those commands out through runCommand on the main thread. onDestroy
 * stops everything the setup started and clears StatusVariable.startStatusMonitor.
 */
package net.syvitor.milab;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Device monitor, a foreground service while "monitor_device" is on: runs the logcat writer and the
 * battery, network and idle monitors, queues the app's MILab.Status.* broadcasts, reports them with
 * the device state to the MILab server, and carries out the commands the server hands back.
 */
public class StatusUpdate extends Service {
    private static final String CHANNEL_ID = "status_monitor";
    private static final int NOTIFICATION_ID = 611;

    /**
     * Guards the one-time setup, because onStartCommand runs again for every start request and
     * after a sticky restart.
     */
    private boolean started;
    private WriteLogcat writeLogcat;
    private MonitorBattery monitorBattery;
    private MonitorNetwork monitorNetwork;
    private DetectDeviceIdle detectDeviceIdle;
    private GetDeviceInfo getDeviceInfo;
    private ExecutorService reporter;
    private Handler handler;

    /**
     * Runs on the main thread. The two logcat actions only stop or replace the writer and send no
     * report; every other registered action is queued and then reported.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("MILab.Status.stopLogcat")) {
                writeLogcat.stop();
                return;
            }
            if (action.equals("MILab.Status.startLogcat")) {
                // The old writer is stopped first, so a repeated startLogcat replaces the writer
                // instead of adding a second one.
                writeLogcat.stop();
                writeLogcat = new WriteLogcat();
                writeLogcat.execute();
                return;
            }
            try {
                JSONObject status = new JSONObject();
                // The type is the action's suffix; for example, MILab.Status.Task gives "Task".
                status.put("type", action.substring("MILab.Status.".length()));
                for (String key : new String[]{"app_id", "app_name", "status"}) {
                    // Only extras that are present are added, so a bare MILab.Status.User
                    // broadcast queues just {"type":"User"}.
                    if (intent.hasExtra(key)) status.put(key, intent.getStringExtra(key));
                }
                // Locked because report drains this same queue on the reporter thread.
                synchronized (StatusVariable.StatusQueue) {
                    StatusVariable.StatusQueue.add(status.toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Every status schedules its own report. A report that finds the queue already drained
            // by an earlier run sends an empty statuses array, but it still fetches any server
            // commands.
            reporter.execute(report);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on; older versions take the notification
        // without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "MI-LAB Device Monitor", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Shown while MI-LAB monitors this device");
            notificationManager.createNotificationChannel(channel);
        }
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_upload)
                .setContentTitle("MI-LAB Notification")
                .setContentText("Monitoring device status")
                .build());

        if (!started) {
            started = true;
            StatusVariable.startStatusMonitor = true;
            // A handler on the main looper, which report uses to hand the server's commands back
            // to the main thread.
            handler = new Handler(Looper.getMainLooper());
            // The single thread sends reports one at a time, in the order the statuses arrived.
            reporter = Executors.newSingleThreadExecutor();
            getDeviceInfo = new GetDeviceInfo(getApplicationContext());
            getDeviceInfo.getInfo();
            writeLogcat = new WriteLogcat();
            writeLogcat.execute();
            // registered first, so the monitors' first broadcasts reach it
            IntentFilter filter = new IntentFilter();
            // Each name is registered with the MILab.Status. prefix, and the receiver strips that
            // prefix off again to get the report type.
            for (String s : new String[]{"Task", "Network", "Battery", "User", "Package", "MainPage", "stopLogcat", "startLogcat"})
                filter.addAction("MILab.Status." + s);
            registerReceiver(statusReceiver, filter);
            monitorBattery = new MonitorBattery(getApplicationContext());
            monitorNetwork = new MonitorNetwork(getApplicationContext());
            detectDeviceIdle = new DetectDeviceIdle(getApplicationContext());
        }
        // START_STICKY asks Android to recreate the service after it is killed. The new instance
        // has started false, so it runs the setup again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only an instance that got a start command built these objects; without this check,
        // destroying an unstarted instance would reach null fields.
        if (started) {
            unregisterReceiver(statusReceiver);
            reporter.shutdownNow();
            writeLogcat.stop();
            monitorBattery.stop();
            monitorNetwork.stop();
            detectDeviceIdle.stop();
        }
        // Cleared whether or not this instance started, so the settings screen can start a new
        // monitor afterwards.
        StatusVariable.startStatusMonitor = false;
    }

    /**
     * Posts one report to the server and queues the commands of its reply.
     */
    private Runnable report = new Runnable() {
        @Override
        public void run() {
            try {
                SharedPreferences devicePrefs = getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                getDeviceInfo.getCellID();

                JSONObject report = new JSONObject();
                // The first report sends an empty id. The server's reply supplies the id that
                // every later report sends.
                report.put("id", devicePrefs.getString("id", ""));
                report.put("user", StatusVariable.username);
                report.put("battery", monitorBattery.batLevel);
                report.put("network", monitorNetwork.networkType);
                report.put("cell_id", getDeviceInfo.cell_id);
                report.put("tac", getDeviceInfo.tac);
                report.put("rsrp", getDeviceInfo.rsrp);
                // key_storage falls back to the string "20000" when the user has never set it.
                report.put("storage", writeLogcat.checkDirectorySize(settings.getString("key_storage", "20000")));
                // An empty string marks no running task, since org.json's put with a null value
                // removes the key instead of storing it.
                report.put("running_task", StatusVariable.runningTaskID == null ? "" : StatusVariable.runningTaskID);
                report.put("installed", new JSONArray(TaskContent.InstalledTask));
                JSONArray statuses = new JSONArray();
                // Drained under the same lock that statusReceiver adds under, so each queued
                // status is taken by exactly one report.
                synchronized (StatusVariable.StatusQueue) {
                    while (!StatusVariable.StatusQueue.isEmpty())
                        statuses.put(new JSONObject(StatusVariable.StatusQueue.poll()));
                }
                report.put("statuses", statuses);
                JSONArray uploads = new JSONArray();
                while (!StatusVariable.UploadStatus.isEmpty())
                    uploads.put(StatusVariable.UploadStatus.poll());
                report.put("upload_status", uploads);

                // A reply that is not JSON, or any network failure in post, ends this run in the
                // catch below, before the id or any command is stored.
                JSONObject reply = new JSONObject(post(report.toString()));
                if (reply.has("id")) devicePrefs.edit().putString("id", reply.getString("id")).apply();
                JSONArray commands = reply.optJSONArray("commands");
                // A reply without a commands array queues nothing, but runCommands is posted
                // anyway and simply finds the queue empty.
                for (int i = 0; commands != null && i < commands.length(); i++)
                    StatusVariable.ServerCommand.add(commands.getJSONObject(i));
                // Commands start activities and send broadcasts, so they run on the main thread
                // rather than on the reporter thread.
                handler.post(runCommands);
            } catch (IOException | JSONException e) {
                Log.e("StatusUpdate", "Report failed: " + e);
            }
        }
    };

    /**
     * Makes two requests to the same devicestatus URL. The first only reads a csrftoken cookie;
     * the second POSTs the form-encoded report, sending that token both as a cookie and as the
     * csrfmiddlewaretoken field. Returns the reply body, and throws IOException when no token
     * comes back or the status is not 200.
     */
    private String post(String report) throws IOException {
        URL url = new URL(getResources().getText(R.string.strMILabBasicUrl) + "/devicestatus/");
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        // The first request only fetches the csrftoken cookie.
        String csrf = null;
        // Reading the headers sends the first request, which is a GET because no method has been
        // set on it.
        Map<String, List<String>> headerFields = con.getHeaderFields();
        List<String> cookiesHeader = headerFields.get("Set-Cookie");
        if (cookiesHeader != null) {
            for (String cookie : cookiesHeader) {
                if (cookie.contains("csrftoken")) {
                    // Takes the value of the first name=value pair; for example, "csrftoken=abc;
                    // Path=/" gives "abc".
                    csrf = cookie.split(";")[0].split("=")[1];
                    break;
                }
            }
        }
        con.disconnect();
        // A missing token ends the report as an IOException, which report catches and logs.
        if (csrf == null) throw new IOException("no csrftoken");

        con = (HttpURLConnection) url.openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Cookie", "csrftoken=" + csrf);
        con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        DataOutputStream out = new DataOutputStream(con.getOutputStream());
        out.writeBytes("csrfmiddlewaretoken=" + URLEncoder.encode(csrf, "UTF-8")
                + "&report=" + URLEncoder.encode(report, "UTF-8"));
        out.close();
        // Any status other than 200 ends the call before the body is read, so report handles it
        // like a network failure.
        if (con.getResponseCode() != 200) throw new IOException("HTTP " + con.getResponseCode());
        // readLine drops the line breaks, so the body comes back as one line, which JSONObject
        // still parses.
        StringBuilder reply = new StringBuilder();
        BufferedReader reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) reply.append(line);
        reader.close();
        con.disconnect();
        return reply.toString();
    }

    /**
     * Carries out the queued server commands in order, on the main thread.
     */
    private Runnable runCommands = new Runnable() {
        @Override
        public void run() {
            JSONObject command;
            // Runs until poll returns null on an empty queue, so one posted run also carries out
            // commands that an earlier report queued.
            while ((command = StatusVariable.ServerCommand.poll()) != null) {
                runCommand(command);
            }
        }
    };

    /**
     * A command is a JSON object with a "command" field. A missing field reads as "" through
     * optString and lands in default, like any unknown name.
     */
    void runCommand(JSONObject command) {
        Intent intent;
        switch (command.optString("command")) {
            case "start":
                // getTaskID maps the task name to the id that ItemDetailActivity reads from
                // item_id; a null result means the task is unknown, and nothing is started.
                String id = TaskContent.getTaskID(command.optString("task"));
                if (id == null) {
                    Log.e("StatusUpdate", "Unknown task: " + command.optString("task"));
                    return;
                }
                intent = new Intent(getApplicationContext(), ItemDetailActivity.class);
                intent.putExtra("item_id", id);
                // remoteControl "start" and the tag make ItemDetailActivity start the task itself,
                // with that tag in its tag field.
                intent.putExtra("remoteControl", "start");
                intent.putExtra("tag", command.optString("tag"));
                // NEW_TASK is required because a service has no activity task to start into.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                break;
            case "stop":
                sendBroadcast(new Intent("MILab.ItemDetailActivity.stopTask"));
                break;
            case "upload":
                // When the main screen is in front, a broadcast lets it upload in place; otherwise
                // MainActivity is opened with the upload extra set.
                if (StatusVariable.mainAtFront) {
                    sendBroadcast(new Intent("MILab.Status.RemoteUpload"));
                } else {
                    intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.putExtra("upload", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                break;
            default:
                Log.e("StatusUpdate", "Unknown command: " + command);
        }
    }
}
