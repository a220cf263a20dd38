/*
 * Drives one task item through a full measurement round: it downloads and installs the task app's
 * APK, starts a run, stops it and then files the logs. A run starts when extend_fab2 is pressed.
 * runSyviTor is posted at 100 ms and binds the in-process LightDiagRevealerService. runTask is
 * posted at 5000 ms and binds the task app's MainService over AIDL through mConnection, which
 * registers an IMILab callback and then calls run. A run ends through stopTask, which comes from
 * the button or the brTaskCommand broadcasts, or through an unexpected disconnect. Both paths call
 * closure, whose background closureWork builds the round name, moves task and cellular logs, and
 * re-enables navigation. The static StatusVariable.serviceRunning decides whether the button means
 * start or stop.
 */
package net.syvitor.milab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ItemDetailActivity extends AppCompatActivity {
    /**
     * Set false by runTask and true again only by closureWork.onPostExecute, so back presses are
     * ignored from the start of a run until its logs have been collected.
     */
    private boolean isBackAllowed;
    /**
     * Set by every brTaskCommand action that stops the task. Once true, it lets later stop presses
     * through even when remoteStatus is set, and it makes closureWork open MainActivity when it
     * finishes. Nothing in this class sets it back to false.
     */
    private boolean remoteStop = false; // stop by calling the AIDL method in the TaskApp
    private TextInputEditText inputTag;

    private TextView myTextView;
    private String textViewStr;

    /**
     * Filled from the LocalBinder when the service connects. It is only meaningful while
     * isLightDiagRevealerServiceConnected is true, which is also the only case in which killMI
     * stops and unbinds it.
     */
    private LightDiagRevealerService mLightDiagRevealerService;
    private boolean isLightDiagRevealerServiceConnected = false;
    /**
     * A new connection object is built on each runSyviTor call, so killMI always unbinds the most
     * recent binding.
     */
    private ServiceConnection serviceConnectionLightDiagRevealer;

    /**
     * Computed once in onCreate with spaces removed, and later attached as metadata to the
     * cellular logs.
     */
    private String strDeviceName;
    private String strOperatorName;
    private MonitorMI monitorMI;
    private MonitorBattery monitorBattery;
    private boolean startMonitorMI; // flag of calling monitorMI.start

    /**
     * Built in closureWork.doInBackground before collectTaskLogs and collectCellularLogs run on
     * that same thread. Both read it, so it must be set before either call.
     */
    private String strRoundInfo;
    /**
     * The AIDL proxy for the task app, set on connect and cleared on stop or disconnect. When it
     * is non-null, mConnection is still bound, and stopTask and onDestroy use that to decide
     * whether to unbind.
     */
    private ITask currentTask;
    private TaskContent.TaskItem myItem;
    /**
     * Filled by getTaskInfo after the bind. While it is null, collectTaskLogs moves nothing at
     * all.
     */
    private String outputFolder;
    /**
     * One dialog is shared by the APK download and the closure work. Each sets its own message
     * before showing it.
     */
    private ProgressDialog progress;
    private Activity thisActivity;
    private Handler handler;
    /**
     * Holds the "remoteControl" extra. A null value means manual use. "start" presses the start
     * button from onCreate, and the field is cleared after scheduling so that later presses count
     * as manual.
     */
    private String remoteStatus;

    private ExtendedFloatingActionButton extend_fab1;
    private ExtendedFloatingActionButton extend_fab2;

    /**
     * Downloads the APK from the URL passed to execute into temp.apk, then hands it to the system
     * installer. status stays 0 on success and becomes 1 on any exception. setProgressDialog must
     * be called before execute because onPreExecute shows that dialog.
     */
    private class InstallAPK extends AsyncTask<String, Void, Void> {
        ProgressDialog progressDialog;
        File outputFile;
        String strPluginName;
        int status = 0;

        private void setProgressDialog(ProgressDialog d) {
            progressDialog = d;
        }

        private void setPluginName(String s) {
            strPluginName = s;
        }

        @Override
        public void onPreExecute() {
            progressDialog.show();
            sendStatus("downloading");
        }

        /**
         * arg0[0] is the full download URL. The request carries the CSRF and session cookies
         * stored in the "MyPrefs" preferences.
         */
        @Override
        protected Void doInBackground(String... arg0) {
            try {
                URL url = new URL(arg0[0]);
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setRequestMethod("GET");

                SharedPreferences settings = ItemDetailActivity.this.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
                // Retrieve the stored values
                String csrfToken = settings.getString("CsrfToken", null);
                String sessionId = settings.getString("SessionID", null);

                // Now you can use these values in your HTTP request headers
                con.setRequestProperty("Cookie", "csrftoken=" + csrfToken + ";sessionid=" + sessionId);
                Log.i("MILab", "csrftoken:" + (csrfToken != null ? "present" : "null"));

                con.connect();
                Log.i("MILab", "connect");


                File pathOutput;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    pathOutput = new File(ItemDetailActivity.this.getFilesDir(), "MILab");
                } else {
                    pathOutput = new File(Environment.getExternalStorageDirectory(), "MI-LAB");
                }
                pathOutput.mkdirs();
                outputFile = new File(pathOutput, "temp.apk");
                Log.i("MILab", "outputFile: " + outputFile.toString());
                // Each download replaces the previous temp.apk, so at most one downloaded package
                // is kept.
                if (outputFile.exists()) {
                    outputFile.delete();
                }

                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = con.getInputStream();

                // Copies the response in 1024-byte chunks until read returns -1 at end of stream.
                byte[] buffer = new byte[1024];
                int len1 = 0;
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                }
                fos.flush();
                fos.close();
                is.close();
                con.disconnect();

                Log.i("MILab", "Download finished and stored at "+outputFile.getAbsolutePath());
                sendStatus("download_complete");
            }

            catch(Exception e) {
                status = 1;
                Log.e("MILab", "Exception " + e);
            }

            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();

            if (status == 0 && outputFile.exists()) {
                Uri uriFromFile;
                Intent intent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // getUriForFile throws IllegalArgumentException unless this authority and path
                    // are configured for the app's FileProvider. The read grant flag lets the
                    // installer open the content URI.
                    uriFromFile = FileProvider.getUriForFile(thisActivity.getApplicationContext(), "net.syvitor.milab.provider", outputFile);
                    Log.i("MILab", "getUriForFile done");
                    intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(uriFromFile);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    Log.i("MILab", outputFile.getAbsolutePath());
                    uriFromFile = Uri.fromFile(outputFile);
                    Log.i("MILab", "getUriForFile done");
                    // Before N, a plain file URI with the APK MIME type and ACTION_VIEW opens the
                    // installer.
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(uriFromFile, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                ItemDetailActivity.this.startActivity(intent);
            }
            else
                sendStatus("download_failed");
        }
    }

    /**
     * Registered when a run starts and unregistered at the end of stopTask or in onDestroy. The
     * MIdead action is only in the filter when the built-in tool is in use. The preference is read
     * again here, so if the built-in tool is selected the diagnostic service is restarted and the
     * task keeps running.
     */
    private BroadcastReceiver brTaskCommand = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            switch (action) {
                case "MILab.ItemDetailActivity.MIdead": {
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    Boolean useExternalTool = settings.getBoolean("use_external_tool", false);
                    if (!useExternalTool) {
                        // restart SyviTor and keep the task running
                        runSyviTor.run();
                        break;
                    }
                    // Marks the stop as remote so that closureWork returns to MainActivity when
                    // the logs are collected.
                    remoteStop = true;
                    stopTask.run();
                    break;
                }

                case "MILab.ItemDetailActivity.stopTask":
                    remoteStop = true;
                    stopTask.run();
                    break;

                // A low-battery broadcast ends the run the same way an explicit remote stop does.
                case "MILab.ItemDetailActivity.LowBattery":
                    remoteStop = true;
                    stopTask.run();
                    break;
            }
        }
    };

    /**
     * Posted 5 s after runSyviTor. It binds the task app's service by the explicit component
     * "<applicationid>/<applicationid>.MainService", and everything after the bind happens in
     * mConnection.onServiceConnected.
     */
    private Runnable runTask = new Runnable() {
        @Override
        public void run() {
            sendStatus("start_task");

            Log.i("StartTask:", myItem.applicationid);
            Intent intent = new Intent().setComponent(new ComponentName(myItem.applicationid, myItem.applicationid + ".MainService"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Boolean useExternalTool = settings.getBoolean("use_external_tool", false);
            // MonitorMI only runs with the built-in tool. startMonitorMI records that it was
            // started, so stopTask and onDestroy stop it only once.
            if(!useExternalTool) {
                monitorMI = new MonitorMI(thisActivity, myItem.name);
                monitorMI.start();
                startMonitorMI = true;
            }
            // disable back before closure works complete
            isBackAllowed = false;

            // Set before the bind completes, so a second press already takes the stop branch.
            StatusVariable.serviceRunning = 1;

        	ActionBar actionBar = getSupportActionBar();   // the toolbar set in onCreate
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false); // disable up button before closure works complete
            }
        }
    };

    /**
     * Tears a run down in a fixed order. It disables the button until closureWork re-enables it,
     * turns wifi back on, stops monitoring, asks the task to exit, unbinds, stops the diagnostic
     * service, resets the button, starts log collection and finally drops the command receiver.
     */
    private Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            // Disabling the button prevents a second stopTask, which would unregister the receiver
            // twice.
            extend_fab2.setEnabled(false);
            sendStatus("stop");

            // enable wifi
            Valuestore.executeCommand(new String[]{"su", "-c", "svc wifi enable"});

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Boolean useExternalTool = settings.getBoolean("use_external_tool", false);
            if (!useExternalTool) {
                if (monitorMI != null && startMonitorMI) {
                    monitorMI.stop();
                    startMonitorMI = false;
                }
            }
            // currentTask is null when the task never connected or has already disconnected. In
            // that case mConnection is not bound, and unbindService would throw
            // IllegalArgumentException.
            if (currentTask != null) {
                try {
                    currentTask.getPid();
                    currentTask.exit();
                } catch (RemoteException e) {
                    // the task app is gone or failed to exit: it is stopped and closed all the same
                    e.printStackTrace();
                }

                Intent intent = new Intent().setComponent(new ComponentName(myItem.applicationid, myItem.applicationid + ".MainService"));
                // Stopping as well as unbinding is needed because a service that is both started
                // and bound is only destroyed once both are released.
                stopService(intent);
                unbindService(mConnection);
                // Cleared so that onDestroy does not unbind mConnection a second time.
                currentTask = null;
            }
            if (!useExternalTool) {
                if (isLightDiagRevealerServiceConnected) {
                    killMI();
                }
            }

            extend_fab2.setIcon(getResources().getDrawable(R.drawable.ic_start));
            extend_fab2.setText(getResources().getString(R.string.start));
            ((ViewGroup) findViewById(R.id.layout_activity_item_detail)).invalidate();

            // Log collection runs asynchronously. serviceRunning is reset below before it
            // finishes, while back and Up navigation stay blocked until closureWork completes.
            closure();

            StatusVariable.serviceRunning = 0;

            unregisterReceiver(brTaskCommand);
        }
    };

    /**
     * Releases any earlier diagnostic binding, then binds LightDiagRevealerService with a fresh
     * connection. On connect it passes the plugin and task names before calling start.
     */
    private Runnable runSyviTor = new Runnable() {
        @Override
        public void run() {
            killMI();

            serviceConnectionLightDiagRevealer = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    Log.i(getString(R.string.app_name), "LightDiagRevealer Service Connected.");
                    // We've bound to LocalService, cast the IBinder and get LocalService instance
                    LightDiagRevealerService.LocalBinder binder = (LightDiagRevealerService.LocalBinder) service;
                    mLightDiagRevealerService = binder.getService();
                    mLightDiagRevealerService.setPluginName(myItem.pluginName);
                    mLightDiagRevealerService.setTaskName(myItem.name);
                    isLightDiagRevealerServiceConnected = true;

                    // The service leaves mTask null when it could not launch. In that case the
                    // pending runTask is removed so the task app is not bound. That only works
                    // while runTask is still queued, which is within about 4.9 s of this
                    // runnable's post.
                    mLightDiagRevealerService.start();
                    if (mLightDiagRevealerService.mTask == null) {
                        sendStatus("syvitor_launch_error");
                        handler.removeCallbacks(runTask);
                        taskNotification("Diag_Revealer and Diag.cfg are not ready.\n Please press the refresh button on the home page.");
                    }
                    else {
                        sendStatus("start_syvitor");
                        // The status view is looked up again and text is appended by
                        // concatenation, keeping the earlier lines.
                        myTextView = findViewById(R.id.item_status);
                        textViewStr = myTextView.getText().toString() + "SyviTor started.\n";
                        myTextView.setText(textViewStr);
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                    Log.i(getString(R.string.app_name), "LightDiagRevealer Service Crashed.");
                    // Only the flag is cleared, so killMI afterwards skips stop and unbind for the
                    // lost binding.
                    isLightDiagRevealerServiceConnected = false;
                }
            };
            // Bind to LightDiagRevealer
            Intent intent = new Intent(thisActivity, LightDiagRevealerService.class);
            bindService(intent, serviceConnectionLightDiagRevealer, Context.BIND_AUTO_CREATE);
        }
    };

    /**
     * Handles the task app binding. On connect it wraps the binder with ITask.Stub.asInterface,
     * registers the IMILab callback, reads the output folder and only then calls run. Registering
     * first lets the task's early messages reach the callback, and the output folder is needed
     * later by collectTaskLogs.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.  We are communicating with our
            // service through an IDL interface, so get a client-side
            // representation of that from the raw service object.
            textViewStr = myTextView.getText().toString() + myItem.name + " binded.\n";
            myTextView.setText(textViewStr);
            StatusVariable.serviceRunning = 1;


            extend_fab2.setIcon(getResources().getDrawable(R.drawable.ic_stop));
            extend_fab2.setText(getResources().getString(R.string.stop));
            ((ViewGroup) findViewById(R.id.layout_activity_item_detail)).invalidate();

            currentTask = ITask.Stub.asInterface(service);
            // Called by the task app over AIDL on binder threads. The pause and resume calls stop
            // and restart the diagnostic service during a run, and insertCustomMsg forwards text
            // to it.
            IMILab.Stub callback = new IMILab.Stub() {
                @Override
                public void basicTypes(int anInt, long aLong, boolean aBoolean,
                                       float aFloat, double aDouble, String aString) throws RemoteException {
                }
                @Override
                public void sendMsg(String msg) throws RemoteException {
                    Log.i(getString(R.string.app_name), "Get msg from task app: "+msg);
                    // Any message containing "started", for example "task started", is reported to
                    // MainActivity as status "running".
                    if(msg.contains("started")) {
                        sendStatus("running");
                    }
                }

                @Override
                public void pauseMI() throws RemoteException {
                    Log.i("MILab", "pauseMI is being called!");
                    mLightDiagRevealerService.stop();
                }

                @Override
                public void resumeMI() throws RemoteException {
                    Log.i("MILab", "resumeMI is being called!");
                    mLightDiagRevealerService.start();
                }

                @Override
                public void insertCustomMsg(String s) throws RemoteException {
                    Log.i("MILab", "insertCustomMsg() is being called: " + s);
                    mLightDiagRevealerService.insertCustomMsg(s);
                }
            };

            try {
                currentTask.register(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // If getOutput fails, outputFolder keeps its previous value, which may be null.
            getTaskInfo();
            textViewStr = myTextView.getText().toString() + "Task log output location: " + outputFolder + ".\n";
            myTextView.setText(textViewStr);

            try {
                currentTask.run();
            } catch (RemoteException e) {
                e.printStackTrace();
                // A failed remote run is only reported as a status. The binding and the receiver
                // stay in place until a stop.
                sendStatus("task_launch_error");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            currentTask = null;
            extend_fab2.setIcon(getResources().getDrawable(R.drawable.ic_start));
            extend_fab2.setText(getResources().getString(R.string.start));
            textViewStr = myTextView.getText().toString() + "Task disconnected.\n";
            myTextView.setText(textViewStr);
            StatusVariable.serviceRunning = 0;
            ((ViewGroup) findViewById(R.id.layout_activity_item_detail)).invalidate();

            Intent intent = new Intent().setComponent(new ComponentName(myItem.applicationid, myItem.applicationid + ".MainService"));
            stopService(intent);
            unbindService(mConnection);

            closure();

            Log.e("Task","service disconnected");



        }
    };

    /**
     * Wires up the toolbar, initial flags, command filter and both buttons. It looks up the item,
     * listens for package installs and tells others to stop uploading, and when launched remotely
     * with "start" it presses the start button itself.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail);
        // Show the Up button in the action bar.
        thisActivity = this;
        Toolbar toolbar = findViewById(R.id.detail_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // initialization
        isBackAllowed = true;
        progress = new ProgressDialog(this, R.style.custom_progress_dialog);
        StatusVariable.serviceRunning = 0;
        handler = new Handler();
        startMonitorMI = false;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The preference is read once here to build the filter. stopTask and the receiver read it
        // again when they run.
        Boolean useExternalTool = settings.getBoolean("use_external_tool", false);

        IntentFilter brFilters = new IntentFilter();
        if(!useExternalTool) {
            brFilters.addAction("MILab.ItemDetailActivity.MIdead"); // only for not use_external_tool
        }
        brFilters.addAction("MILab.ItemDetailActivity.stopTask");
        brFilters.addAction("MILab.ItemDetailActivity.LowBattery");

        // initialization end

        // Task download and install
        extend_fab1 = findViewById(R.id.extend_fab1);
        extend_fab1.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        downloadInstallTask();
                    }
                }
        );


        extend_fab2 = findViewById(R.id.extend_fab2);
        // Toggles on the shared serviceRunning flag. When it is 0 and the task app is installed,
        // it registers the command receiver and, for a manual or remote start, schedules
        // runSyviTor at 100 ms and runTask at 5000 ms. When it is 1, it schedules stopTask at 500
        // ms, but only for a manual press or after a remote stop.
        extend_fab2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.e("fab serviceRunning", String.valueOf(StatusVariable.serviceRunning));
                        if (StatusVariable.serviceRunning == 0) {
                            // Also keeps TaskContent.InstalledTask in step with what the package
                            // manager reports.
                            if (taskappInstalled()) {
                                registerReceiver(brTaskCommand, brFilters);

                                // A battery monitor is created only when the shared status monitor
                                // is not running and this screen has none yet.
                                if (!StatusVariable.startStatusMonitor && monitorBattery == null)
                                    monitorBattery = new MonitorBattery(getApplicationContext());

                                if (remoteStatus == null || remoteStatus.equals("start")) {
                                StatusVariable.runningTaskID = myItem.id;
                                handler.postDelayed(runSyviTor, 100);
                                handler.postDelayed(runTask, 5000);

                                // Cleared so that any later press is handled as manual.
                                remoteStatus = null;
                            }
                        } else {
                            taskNotification("You must install " + myItem.name + " first!");
                            sendStatus("task_uninstalled");
                        }
                    }// end if serviceRunning == 0
                    else {
                            if (remoteStatus == null || remoteStop) {
                                handler.postDelayed(stopTask, 500);
                                Log.e("fab","stop");
                            }
                        }
                }
            }
        );


        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("item_id",
                    getIntent().getStringExtra("item_id"));
            ItemDetailFragment fragment = new ItemDetailFragment();
            fragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit();
        }

        // setup the UI
        String id = getIntent().getStringExtra("item_id");
        // The item_id extra must be a key of TaskContent.ITEM_MAP, because almost every method
        // here dereferences myItem.
        myItem = TaskContent.ITEM_MAP.get(id);

        strDeviceName = getDeviceName();
        strOperatorName = getOperatorName();
        myTextView = findViewById(R.id.item_status);

        // Register for task installation
        PkgUpdate pkgUpdate = new PkgUpdate();
        IntentFilter pf = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        pf.addDataScheme("package");
        // Registered on the application context, so it is tied to the application and not to this
        // screen.
        getApplication().registerReceiver(pkgUpdate, pf);

        // stop uploading while starting a new task
        sendBroadcast(new Intent("MILab.ItemDetailActivity.StopUploading"));

        inputTag = findViewById(R.id.input_tag);

        // A remote start must also carry a "tag" extra, using an empty string for no tag, because
        // tag is dereferenced without a null check.
        remoteStatus = getIntent().getStringExtra("remoteControl");
        if (remoteStatus != null && remoteStatus.equals("start")) {
            String tag = getIntent().getStringExtra("tag");
            if (!tag.equals(""))
                inputTag.setText(tag);
            extend_fab2.callOnClick();
        }
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        extend_fab2.setIcon(getResources().getDrawable((StatusVariable.serviceRunning == 1) ? R.drawable.ic_stop : R.drawable.ic_start));
        extend_fab2.setText(getResources().getString( (StatusVariable.serviceRunning == 1) ? R.string.stop : R.string.start) );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // set this to null even if the user does not stop the task.
        // make sure that we don't have closureWork common to multiple tasks.
        StatusVariable.runningTaskID = null;

        // MonitorMI is stopped only if runTask started it and stopTask has not already stopped it.
        if(startMonitorMI && monitorMI!=null) {
            monitorMI.stop();
        }

        if (monitorBattery != null) {
            monitorBattery.stop();
        }

        // a task still running holds this screen's command receiver and service connections
        try {
            unregisterReceiver(brTaskCommand);
        } catch (IllegalArgumentException notRegistered) {
            // no task was started here
        }
        if (currentTask != null) {
            unbindService(mConnection);
        }
        killMI();
    }


    @Override
    public void onBackPressed() {
        // flag to block back press while closure works are running
        if (isBackAllowed) {
            super.onBackPressed();
            // finish is called after the default handling, so a permitted back press always closes
            // this screen.
            finish();
        }
        else
            Log.i("MILab", "onBackPressed: ignored.");
    }


    /**
     * getPackageInfo throws NameNotFoundException when the task app's package is absent. The
     * result is copied into TaskContent.InstalledTask, and "MILab.Status.Package" is broadcast
     * only when an entry is removed.
     */
    private boolean taskappInstalled() {
        boolean b_taskapp_installed = true;
        try {
            thisActivity.getPackageManager().getPackageInfo(myItem.applicationid, 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            b_taskapp_installed = false;
        }

        if (b_taskapp_installed && !TaskContent.InstalledTask.contains(myItem.name))
            TaskContent.InstalledTask.add(myItem.name);
        else if (!b_taskapp_installed && TaskContent.InstalledTask.contains(myItem.name)) {
            TaskContent.InstalledTask.remove(myItem.name);
            sendBroadcast(new Intent("MILab.Status.Package"));
        }

        return b_taskapp_installed;
    }

    private void taskNotification(String n) {
        // Shows a dialog with a "close" button and the message n, under the fragment tag
        // "task_alert".
        CustomizedDialog dialog = CustomizedDialog.newInstance(0, null, n, null, "close");
        dialog.show(getSupportFragmentManager(), "task_alert");
    }

    /**
     * Runs command through "su -c" and returns its standard output. It returns an empty string
     * when the command cannot start or the wait is interrupted. A watchdog thread destroys the
     * process after 30 s, and it is interrupted once waitFor returns.
     */
    private static String executeCommandViaSu(String command) {
        String output = "";
        Process process = null;

        try {
            process = Runtime.getRuntime().exec(new String[]{"su", "-c", command});

			// Set a timeout and kill the process if it is still running
			final Process finalProcess = process;
			Thread timeoutThreadPlugin = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Timeout duration in milliseconds
						int TIMEOUT_MILLISECONDS = 30 * 1000;
						Thread.sleep(TIMEOUT_MILLISECONDS); // 30 seconds timeout
						Log.w("MILab", "executeCommandViaSu timed out, destroying: " + command);
						finalProcess.destroy();
					} catch (InterruptedException e) {
						// Thread was interrupted, meaning the process completed before the timeout
					}
				}
			});
			// Made a daemon so that a sleeping watchdog never keeps the process alive.
			timeoutThreadPlugin.setDaemon(true);
			timeoutThreadPlugin.start();

            // Wait for the command to complete
            process.waitFor();
            timeoutThreadPlugin.interrupt(); // Cancel the timeout thread if the command finishes on time

			// Output is read only after the process has exited, stopping at the first read that
			// returns 0 or less.
			InputStream out = process.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = out.read(buffer)) > 0) {
                output += new String(buffer, 0, read);
            }
        } catch (IOException | InterruptedException e) {
            // Handle exceptions by logging the error and proceeding
            e.printStackTrace();
        } finally {
            if (process != null) {
                // The process is destroyed in every case, including after normal completion and
                // after a timeout.
                process.destroy();
            }
        }

        return output;
    }


    /**
     * currentTask must be non-null. On RemoteException, outputFolder is left unchanged.
     */
    private void getTaskInfo() {
        try {
            outputFolder = currentTask.getOutput().getPathOutputFolder();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown. Use NavUtils to allow users
            // to navigate up one level in the application structure.
            NavUtils.navigateUpTo(this, new Intent(this, MainActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    // Download task apk and install
    private void downloadInstallTask() {
        InstallAPK downloadInstall = new InstallAPK();
        progress.setCancelable(false);
        progress.setTitle(myItem.name);
        progress.setMessage("Downloading apk");
        downloadInstall.setProgressDialog(progress);
        downloadInstall.setPluginName(myItem.pluginName);
        downloadInstall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.getResources().getText(R.string.strMILabBasicUrl) + myItem.taskfilePath);
    }

    // change property for setting file (.cfg)
    public static void changeProperty(String filePath,
                                      String propertyName, String newValue) throws IOException {
        File source = new File(filePath + ".tmp");
        File dest = new File(filePath);

        PrintWriter out = new PrintWriter(source);
        BufferedReader in = new BufferedReader(new FileReader(dest));

        String line = null;
        String newLine = propertyName + " = " + newValue;
        while ((line = in.readLine()) != null) {
            if (line.startsWith(propertyName + " = ")) {
                line = newLine;
            }
            out.println(line);
        }
        in.close();
        out.close();

        source.renameTo(dest);
    }

    // change plugin for Diag_Revealer.cfg
    public static void changePluginProperty(String filePath, String pluginName, String taskName) throws IOException {
        File source = new File(filePath + ".tmp");
        File dest = new File(filePath);

        PrintWriter out = new PrintWriter(source);
        BufferedReader in = new BufferedReader(new FileReader(dest));

        boolean findPlugin = false;
        String line = null;
        String newLine = "task = " + taskName;
        while ((line = in.readLine()) != null) {
            if (line.contains("[" + pluginName + "]")) {
                findPlugin = true;
            }
            else if(findPlugin && line.startsWith("task = ")) {
                line = newLine;
                findPlugin = false;
            }
            out.println(line);
        }
        in.close();
        out.close();

        source.renameTo(dest);
    }



    /**
     * Takes the tag text at the moment of the stop and starts closureWork on the thread pool. The
     * shared progress dialog is made non-cancelable so it stays up until collection ends.
     */
    private void closure() {
        myTextView.append("Task is finished, collecting new generated logs.\n");
        closureWork asyncClosure = new closureWork(inputTag.getText().toString());
        progress.setCancelable(false);
        progress.setMessage("Trying to collect new generated logs into MI-LAB");
        asyncClosure.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the round name and moves the logs off the UI thread, with each step's message shown
     * in the dialog. When it finishes it restores back, Up and the start button, reports
     * task_complete and clears the running task id.
     */
    private class closureWork extends AsyncTask<Void, String, Integer> {
        private String strTag;

        closureWork(String strTag) {
            this.strTag = strTag;
        }

        @Override
        public void onPreExecute() {
            progress.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String mManufacturer = Build.MANUFACTURER;
            String mModel = Build.MODEL;

            // The manufacturer is prefixed only when the model does not already start with it,
            // ignoring case. Manufacturer M with model Z9 gives "M_Z9", while model "M Z9" stays
            // as it is.
            if (!mModel.toLowerCase().startsWith(mManufacturer.toLowerCase()))
                mModel = mManufacturer + "_" + mModel;

            String mOperator = "Unknown";

            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                // Non-alphanumeric characters are removed and the result is lowercased, so "Net
                // Co-1" becomes "netco1". Without a telephony service the operator is "Unknown".
                mOperator = telephonyManager.getNetworkOperatorName();
                mOperator = mOperator.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
            }

            String currentTimeStamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Calendar.getInstance().getTime());
            // The underscore is added only for a non-empty tag, so an empty tag adds nothing to
            // the name.
            if (!strTag.equals(""))
                strTag = "_" + strTag;
            // TaskName_DeviceModel_Operator_Timestamp_Tag
            strRoundInfo = myItem.name + "_" + mModel + "_" + mOperator + "_" + currentTimeStamp + strTag;
            Log.i("round info", strRoundInfo);

            // publishProgress reaches onProgressUpdate on the UI thread, which puts the text into
            // the dialog.
            publishProgress("Collecting task logs for round info: " + strRoundInfo);
            collectTaskLogs();

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            Boolean useExternalTool = settings.getBoolean("use_external_tool", false);
            // Cellular logs exist only when the built-in diagnostic tool ran, so they are skipped
            // for an external tool.
            if(!useExternalTool) {
                publishProgress("Collecting cellular logs for round info: " + strRoundInfo);
                collectCellularLogs();
            }

            Log.i(getString(R.string.app_name), "Finished collecting cellular and task logs for taskround: " + strRoundInfo);

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            progress.dismiss();

            myTextView.append(getString(R.string.NotificationClosureWorkDone));

            isBackAllowed = true;
            ActionBar actionBar = getSupportActionBar();
            // Show the Up button in the action bar.
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            extend_fab2.setEnabled(true);

            sendStatus("task_complete");
            StatusVariable.runningTaskID = null;

            // call MainActivity when finishing the task remotely
            if (remoteStop) {
                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                StatusVariable.serviceRunning = 0;
                Intent intent = new Intent(thisActivity, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }

        @Override
        protected void onProgressUpdate(String... progressInfo) {
            super.onProgressUpdate(progressInfo);
            // Only the first published string is shown.
            progress.setMessage(progressInfo[0]);
        }
    }

    /**
     * Move Task logs to corresponding directory.
     */
    private void collectTaskLogs() {
        // Without an output folder from the task app, no logs are moved, including any logs from
        // an external tool.
        if( outputFolder == null ) {
            return;
        }

        File pathTaskLog;

        // Task logs are collected into "<files dir>/MILab/<task name>/log".
        File internalStorageDir = new File(getFilesDir(), "MILab");
        File dirTask = new File(internalStorageDir, myItem.name);
        pathTaskLog = new File(dirTask, "log");

        if (!(pathTaskLog.exists()) || !pathTaskLog.isDirectory()) {
            pathTaskLog.mkdirs();
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Boolean useExternalTool = settings.getBoolean("use_external_tool", false);
        String loggingPath = settings.getString("external_tool_path","");
        String suffixesStr = settings.getString("external_tool_suffixes", ".dlf,.json");
        String[] suffixes;
        // A blank setting falls back to ".dlf" and ".json". Otherwise the value is split on commas
        // only, so "a,b" yields "a" and "b".
        if (suffixesStr == null || suffixesStr.trim().isEmpty()) {
            suffixes = new String[]{".dlf", ".json"};
        } else  {
            suffixes = suffixesStr.split(",");
        }
        Log.i("Closure Work", "useExternalTool:" + useExternalTool);
        Log.i("Closure Work", "externalToolPath:" + loggingPath);

        // Locate the logs written by the external tool
        File externalTaskLogPath = null;
        if (useExternalTool) {
            int cutCount = 0; // Counter for renamed DLF files
            // A non-empty tool path is taken relative to external storage. Otherwise the task
            // app's own output folder is searched.
            if (loggingPath != null && !loggingPath.isEmpty()) {
                File externalStorageDir = Environment.getExternalStorageDirectory();
                externalTaskLogPath = new File(externalStorageDir, loggingPath);
                Log.i("Closure Work", "Using external tool log path: " + loggingPath);
            } else {
                // Default to outputFolder (task.getOutput().getPathOutputFolder())
                externalTaskLogPath = new File(outputFolder);
                Log.i("Closure Work", "Using default task output path:" + outputFolder);
            }

            // Rename DLF files after the round info, numbering all but the first
            File[] dlfFiles = externalTaskLogPath.listFiles();
            if (dlfFiles != null) {
                for (File file : dlfFiles) {
                    if (file.isFile() && file.getName().endsWith(".dlf")) {
                        String roundFileName = strRoundInfo + (cutCount == 0 ? "" : "_" + cutCount) + ".dlf";
                        File renamedFile = new File(file.getParent(), roundFileName);
                        if (file.renameTo(renamedFile)) {
                            Log.i("Closure Work", "Renamed: " + file.getName() + " \u2192 " + roundFileName);
                            cutCount ++;
                        } else {
                            Log.i("Closure Work", "Failed to rename " + file.getName());
                        }
                    }
                }
            }
        }

        // Metadata passed to the movers: the round name and the locally recorded version of this
        // task.
        Map<String, String> userinfo = new HashMap<String, String>();
        userinfo.put("user.roundinfo", strRoundInfo);
        SharedPreferencesManager sharedPreferencesManager = new SharedPreferencesManager(getApplicationContext());
        String localTaskVersion = sharedPreferencesManager.getTaskLocalVersion(myItem.id);

        userinfo.put("user.taskversion", localTaskVersion);

        // Created before the external move but executed after it, so external logs are handed over
        // first.
        MoveTaskLogs mltl = new MoveTaskLogs(outputFolder, pathTaskLog.getAbsolutePath(), userinfo);
        Log.e("dir tasklog", outputFolder + " " + pathTaskLog.getAbsolutePath());
        // Move new external log files into the task log directory
        if (externalTaskLogPath != null) {
            MoveExternalLogs mel = new MoveExternalLogs(externalTaskLogPath.getAbsolutePath(), pathTaskLog.getAbsolutePath(), suffixes, userinfo);
            mel.execute();
            Log.e("MoveExternalLogs", "Collect External logs from " + externalTaskLogPath.getAbsolutePath());
        }

		mltl.execute();
    }


    /**
     * Move Cellular logs to corresponding directory.
     */
    private void collectCellularLogs() {
        File pathPluginLog;
        File pathTaskLog;

        File internalStorageDir = new File(getFilesDir(),"SyviTor");
        File dirPlugins = new File(internalStorageDir, "Plugins");
        File dirPluginName = new File(dirPlugins, myItem.pluginName);
        pathPluginLog = new File(dirPluginName, "log");
        pathTaskLog = new File(pathPluginLog, myItem.name);

        if (!(pathTaskLog.exists()) || !pathTaskLog.isDirectory()) {
            pathTaskLog.mkdirs();
        }

        //move from external log dir to internal log dir
        File externalStorageDir = Environment.getExternalStorageDirectory();
        dirPlugins = new File(externalStorageDir, "syvitor/plugins");
        dirPluginName = new File(dirPlugins, myItem.pluginName);
        pathPluginLog = new File(dirPluginName, "log");
        File dirExternalTaskLog = new File(pathPluginLog, myItem.name);

        //MoveCellularLogs task
        Map<String, String> userinfo = new HashMap<String, String>();
        userinfo.put("user.roundinfo",strRoundInfo);

        userinfo.put("user.pluginversion",myItem.pluginversion);
        userinfo.put("user.model",strDeviceName);
        userinfo.put("user.operator",strOperatorName);
        MoveCellularLogs mcl = new MoveCellularLogs(dirExternalTaskLog.getAbsolutePath(), pathTaskLog.getAbsolutePath(), userinfo);
        Log.e("dir cellular", dirExternalTaskLog.getAbsolutePath() + " " + pathTaskLog.getAbsolutePath());
        mcl.execute();
    }


    /**
     * Kill MI.
     */
    private void killMI() {
        try {
            if (isLightDiagRevealerServiceConnected) {
                mLightDiagRevealerService.stop();
                unbindService(serviceConnectionLightDiagRevealer);
            }
        } catch (IllegalArgumentException e) {
            Log.i(getString(R.string.app_name), "LightDiagRevealerService is null"); // MI is not initialized
        }

    }

    /**
     * Broadcasts "MILab.Status.Task" with this item's id, name and a status string. The strings
     * used here are downloading, download_complete, download_failed, start_task, start_syvitor,
     * syvitor_launch_error, running, task_launch_error, task_uninstalled, stop and task_complete.
     */
    private void sendStatus(String s) {
        // Send current status to MainActivity
        Intent statusIntent = new Intent("MILab.Status.Task");
        statusIntent.putExtra("app_id", myItem.applicationid);
        statusIntent.putExtra("app_name", myItem.name);
        Log.e("sendStatus", "After terminate task, status: "+ s);
        statusIntent.putExtra("status", s);
        Log.d("StatusUpdate", s);
        sendBroadcast(statusIntent);
    }

    /**
     * Joins manufacturer and model with a hyphen and drops all spaces, so manufacturer M with
     * model "Z 9" gives "M-Z9".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        String name = manufacturer + "-" + model;
        name = name.replace(" ", "");
        return name;
    }

    /**
     * Removes spaces from the network operator name, so "Net Co" becomes "NetCo".
     */
    private  String getOperatorName() {

        TelephonyManager telephonyManager = (TelephonyManager) thisActivity.getApplicationContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = telephonyManager.getNetworkOperatorName();
        return carrierName.replace(" ", "");
    }
}
