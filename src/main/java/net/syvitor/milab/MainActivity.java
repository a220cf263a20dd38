/*
 * Runs the app's main screen: it wires the drawer and the bottom navigation to one NavController,
 * checks the stored login session, and loads the task list from the server on first start. The
 * getPref runnable reads the saved user, session cookie and expiry into StatusVariable and into
 * this activity's fields, and wipes MyPrefs once the expiry has passed; it runs once in onCreate
 * and then daily. fetchJson then downloads the task JSON in the background into the static
 * TaskContent lists and fetches one .cfg file per plugin, after which its listener refreshes local
 * preferences and installed-task info. Uploads are triggered from onPostResume or by broadcast
 * through the uploadLog runnable, and cancelled by broadcast through the receiver.
 * SimpleItemRecyclerViewAdapter shows TaskContent items as cards and reports clicks back through
 * taskListener.
 */
package net.syvitor.milab;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.NavigationUI;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code passed to startActivityForResult for the battery-optimization prompt and
     * matched again in onActivityResult; it only has to be unique among this activity's requests.
     */
    private static final int BATTERY_OPTIMIZATION = 17;
    /**
     * Session cookie values loaded by getPref from MyPrefs; they stay null when nothing is stored,
     * and then fetchJson attaches no cookie to the task-list request.
     */
    public String sessionid = null;
    public String csrftoken = null;
    /**
     * expDate is parsed from the stored expiry and curDate is the moment of the last getPref run;
     * fetchJson receives both and attaches the cookie only when expDate lies after curDate.
     */
    public Date expDate;
    public Date curDate;
    /**
     * Holds the current UploadLogs; uploadLog replaces it only once its task has finished, and the
     * StopUploading broadcast cancels and drops it.
     */
    private UploadLogs instanceUploadLogs;
    public SharedPreferences MyPrefs;
    private SharedPreferences SettingPrefs;
    private SharedPreferences DevicePrefs;
    public TextView barUser;
    public GetDeviceInfo getDeviceInfo;
    private Activity instance;
    private UpdateApplication updateApplication;
    private DrawerLayout drawer;

    /**
     * Registered in initReceiver for exactly these two actions; other screens such as MenuItemList
     * send StopUploading, and RemoteUpload runs the same path as the automatic upload.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "MILab.ItemDetailActivity.StopUploading":
                    // cancel(true) is only tried on a task that exists and is not already
                    // cancelled; the holder is dropped either way, so the next uploadLog run
                    // builds a fresh one.
                    if (instanceUploadLogs != null
                            && instanceUploadLogs.instance != null
                            && !instanceUploadLogs.instance.isCancelled())
                        instanceUploadLogs.instance.cancel(true);
                    instanceUploadLogs = null;
                    break;
                case "MILab.Status.RemoteUpload":
                    uploadLog.run();
                    break;
            }
        }
    };

    /**
     * Creates a new UploadLogs with "task_log" only when there is none yet or the previous task
     * has reached FINISHED; a PENDING or RUNNING task is left in place, so repeated triggers don't
     * stack uploads.
     */
    Runnable uploadLog = new Runnable() {
        @Override
        public void run() {
            if (instanceUploadLogs != null && instanceUploadLogs.instance != null) {
                if (instanceUploadLogs.instance.getStatus() == AsyncTask.Status.FINISHED) {
                    instanceUploadLogs = new UploadLogs(instance, "task_log");
                }
            } else {
                instanceUploadLogs = new UploadLogs(instance, "task_log");
            }
        }
    };

    // to perform some tasks every day.
    private Runnable getPref = new Runnable() {
        @Override
        public void run() {
            // get global statuses for uploading
            StatusVariable.username = MyPrefs.getString("UserName", "guest");
            // Any stored name other than "guest" counts as logged in; with no stored name the
            // default "guest" makes logged false.
            StatusVariable.logged = StatusVariable.username.equals("guest") ? false : true;
            // A missing ExpDate leaves expDate untouched and skips the expiry check, so the
            // session values are used as read.
            String expDateS = MyPrefs.getString("ExpDate", null);
            sessionid = MyPrefs.getString("SessionID", null);
            csrftoken = MyPrefs.getString("CsrfToken", null);
            curDate = Calendar.getInstance().getTime();
            if (expDateS != null) {
                try {
                    // remove the UTC part
                    expDateS = expDateS.substring(0, expDateS.length() - 4);
                    // MMM is matched against the device locale's month abbreviations; a mismatch
                    // raises ParseException, which is swallowed and leaves the session as it is.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Locale.getDefault());
                    expDate = simpleDateFormat.parse(expDateS);
                    if (expDate != null) {
                        // Only the sign of diff is used: the millisecond gap is divided down to
                        // whole seconds before the multiplications, so any gap under one second
                        // counts as expired; an expiry 2 s ahead gives 2 * 60 * 60 * 24 = 172800
                        // and the session stays.
                        long diff = (expDate.getTime() - curDate.getTime()) / 1000L * 60L * 60L * 24L;
                        if (diff <= 0) {
                            StatusVariable.username = "guest";
                            StatusVariable.logged = false;
                            // Other components listening for MILab.Status.User learn that the user
                            // is now guest; this is sent before the prefs are cleared.
                            sendBroadcast(new Intent("MILab.Status.User"));
                            // clear nodes in MyPrefs
                            SharedPreferences.Editor prefsEditor = MyPrefs.edit();
                            // clear() removes every key in MyPrefs, including UserName, SessionID
                            // and CsrfToken, so the next getPref run reads guest and null cookie
                            // values.
                            prefsEditor.clear();
                            prefsEditor.apply();
                        }
                    }
                } catch (ParseException e) {
                }
            }
        }
    };

    /////////////////////////////BUILD-IN FUNCTIONS////////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Toolbar title
        instance = this;
        barUser =  findViewById(R.id.bar_user);
        // Shows StatusVariable.username as it is before getPref runs further down in this method.
        barUser.setText(StatusVariable.username);

        // drawer menu nav_view
        drawer = findViewById(R.id.drawer_layout);
        AppCompatImageButton toolbarMenu = findViewById(R.id.toolbar_menu);
        toolbarMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawer.openDrawer(Gravity.START);
            }
        });

        // action icon settings
        AppCompatImageButton toolbarSettings = findViewById(R.id.toolbar_settings);
        toolbarSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(instance, SettingsActivityX.class));
            }
        });

        BottomNavigationView bottomNavigationView = findViewById(R.id.bottom_panel);
        NavigationView navigationView = findViewById(R.id.nav_view);

        // Both navigation views share this single controller, so choosing a destination in either
        // one updates the other's selection.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);

        NavigationUI.setupWithNavController(navigationView, navController);
        NavigationUI.setupWithNavController(bottomNavigationView, navController);

        // SharedPreferences
        MyPrefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        DevicePrefs = getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
        SettingPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // ScheduledExecutorService: the first check runs now, so the fetch below sees its session
        getPref.run();
        final ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(1);
        // Later checks run on a separate single-thread pool, the first one a day after start and
        // then every day.
        scheduledExecutorService.scheduleAtFixedRate(getPref, 1, 1, TimeUnit.DAYS);

        // get device information
        getDeviceInfo = new GetDeviceInfo(instance);

        // fetch json from website
        if (TaskContent.ITEMS.isEmpty()) {
            // The listener runs on the main thread once the fetch finishes, whether it succeeded
            // or not, and refreshes local preferences and installed-task info.
            fetchJson fetch = new fetchJson(new taskListener() {
                @Override
                public void taskAction(String action) {
                    SharedPreferencesManager spManager = new SharedPreferencesManager(instance);
                    spManager.updateLocalPreferences();
                    getDeviceInfo.getInstalledTask();
                }
            }, sessionid, csrftoken, expDate, curDate);
            // THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            fetch.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * Runs on every return to the foreground, so receiver registration, the auto-upload and the
     * update check repeat each time.
     */
    protected void onPostResume() {
        super.onPostResume();
        initReceiver();
        StatusVariable.mainAtFront = true;
        // auto upload in main
        if (SettingPrefs.getBoolean("key_upload_auto", true) || getIntent().getBooleanExtra("upload", false))
            uploadLog.run();

        // restart data collector if its service was destroyed with App.
        if (SettingPrefs.getBoolean("monitor_device", false))
            if (!StatusVariable.startStatusMonitor)
                ((Valuestore) getApplication()).startMonitorDevice();
        // The first time installation will request to ignore battery optimizations
        if (SettingPrefs.getBoolean("monitor_device", false) &&
                !DevicePrefs.getBoolean("request_battery_opt", false) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The prompt is shown once, since onActivityResult stores request_battery_opt; the
            // API-level check is needed because this settings action exists only from Android M.
            Intent requestIgnore = new Intent();
            requestIgnore.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            requestIgnore.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(requestIgnore, BATTERY_OPTIMIZATION);
        }

        // check MILab update
        if (!StatusVariable.checkUpdate) {
            updateApplication = new UpdateApplication(this);
            updateApplication.checkUpdate();
        }
    }

    protected void onPause() {
        super.onPause();
        StatusVariable.mainAtFront = false;
        // Cancels a pending update check when the screen leaves the foreground.
        if (updateApplication!=null)updateApplication.cancelCheckUpdate();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver that initReceiver registered for this activity.
        unregisterReceiver(broadcastReceiver);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is stored whatever resultCode says, so the user is asked only once even after
        // declining.
        if (requestCode == BATTERY_OPTIMIZATION) {
            SharedPreferences.Editor prefsEditor = DevicePrefs.edit();
            prefsEditor.putBoolean("request_battery_opt", true);
            prefsEditor.apply();
        }
    }


    // initialize a receiver to listen to broadcasting
    private void initReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MILab.Status.RemoteUpload");
        intentFilter.addAction("MILab.ItemDetailActivity.StopUploading");
        // Called from onPostResume, so registration happens every time the screen comes back to
        // the front.
        registerReceiver(broadcastReceiver, intentFilter);
    }


    /////////////////////////JAVA FUNCTIONS///////////////////////////////////////
    // listener when finish getting tasks from website
    public interface taskListener{
        /**
         * result is a task id from card clicks, "recycle" or "sort" from the list action button,
         * and null when fetchJson completes.
         */
        void taskAction(String result);
    }

    /**
     * Runs the network work off the main thread; the session values are copied in at construction
     * so the background thread never reads the activity's fields.
     */
    public static class fetchJson extends AsyncTask<Void, Integer, Integer>{
        private taskListener listener;
        private String asyncSID;
        private String asyncToken;
        private Date asyncExp;
        private Date asyncCur;
        fetchJson (taskListener listener, String asyncSID, String asyncToken, Date asyncExp, Date asyncCur) {
            this.listener = listener;
            this.asyncSID = asyncSID;
            this.asyncToken = asyncToken;
            this.asyncExp = asyncExp;
            this.asyncCur = asyncCur;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... voids){
            try{
                Log.i("MILab", "refreshTask is called.");
                URL allTask = new URL(Valuestore.getInstance().getResources().getText(R.string.strMILabBasicUrl) + "/alltaskjson");
                HttpURLConnection urlConnection = (HttpURLConnection)allTask.openConnection();
                if (asyncSID != null) Log.i("Milab", "sessionid is set");
                if (asyncToken != null) Log.i("Milab", "csrftoken is set");

                // The cookie goes out only when both values exist and the expiry captured by
                // getPref lies after that run's time; otherwise the request carries no session.
                if (asyncSID != null && asyncToken != null && asyncExp != null &&
                        asyncExp.compareTo(asyncCur) > 0)
                    urlConnection.setRequestProperty("Cookie", "csrftoken="+asyncToken+";"+"sessionid="+asyncSID);

                urlConnection.connect();
                JsonParser jsonParser = new JsonParser();
                // The response body is parsed as one JSON value; a reply that is not an object
                // throws IllegalStateException, caught below.
                JsonElement jsonElement = jsonParser.parse(new InputStreamReader((InputStream)urlConnection.getContent()));
                JsonObject jsonObj = jsonElement.getAsJsonObject();
                JsonArray tasks = jsonObj.getAsJsonArray("Tasks");

                // The lists and maps are cleared only after a reply has parsed, so a failed
                // request leaves them as they were.
                TaskContent.ITEMS.clear();
                TaskContent.ITEM_MAP.clear();
                TaskContent.ITEM_NAME_MAP.clear();
                // clear MyItem if user is guest
                if (StatusVariable.username.equalsIgnoreCase("guest")) TaskContent.MyITEMS.clear();
                // Every task entry is read for all ten keys below.
                for(int ii=0; ii<tasks.size(); ii++){
                    JsonObject tasksObject = tasks.get(ii).getAsJsonObject();
                    TaskContent.TaskItem taskItem = new TaskContent.TaskItem(
                            tasksObject.get("id").getAsString(),
                            tasksObject.get("name").getAsString(),
                            tasksObject.get("description").getAsString(),
                            tasksObject.get("taskfilePath").getAsString(),
                            tasksObject.get("taskversion").getAsString(),
                            tasksObject.get("applicationid").getAsString(),
                            tasksObject.get("pluginName").getAsString(),
                            tasksObject.get("pluginfilePath").getAsString(),
                            tasksObject.get("pluginversion").getAsString(),
                            tasksObject.get("closed").getAsBoolean()
                            );
                    // Closed tasks are left out of every list and map.
                    if (!taskItem.closed){
                        TaskContent.ITEMS.add(taskItem);
                        TaskContent.ITEM_MAP.put(taskItem.id, taskItem);
                        TaskContent.ITEM_NAME_MAP.put(taskItem.name, taskItem);
                        // For a guest, tasks named e.g. "Demo Tapping" or "Field Test" are skipped
                        // while "Reaction Time" lands in MyITEMS; lowercasing makes the check
                        // case-insensitive.
                        if (StatusVariable.username.equalsIgnoreCase("guest")
                                && !taskItem.name.toLowerCase().contains("demo")
                                && !taskItem.name.toLowerCase().contains("test")
                                && !taskItem.name.toLowerCase().contains("guest"))
                            TaskContent.MyITEMS.add(taskItem);
                    }
                }
                // Sorting uses TaskItem's natural ordering and affects only the lists, not
                // ITEM_MAP or ITEM_NAME_MAP.
                Collections.sort(TaskContent.ITEMS);
                if (StatusVariable.username.equalsIgnoreCase("guest")) Collections.sort(TaskContent.MyITEMS);
            }catch (IOException | JsonParseException | IllegalStateException e){   // also a reply that is not JSON
                e.printStackTrace();
            }
            // Download configuration files. Need to refresh those.
            Map<String, String> plugins = new HashMap<>();
            for(TaskContent.TaskItem t : TaskContent.ITEMS)
                plugins.put(t.pluginName,t.pluginfilePath);
            for(Map.Entry<String, String> plugin : plugins.entrySet()){
                try{
                    File filesDir = Valuestore.getInstance().getFilesDir();
                    File pluginConfFile = new File(filesDir, plugin.getKey() + ".cfg");
                    // Both paths are canonicalized and the config must sit under the files
                    // directory plus a separator, so a plugin name like "../x" resolving outside
                    // it is rejected; the exception is logged below and that plugin is skipped.
                    if (!pluginConfFile.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator))
                        throw new IOException("Invalid plugin name: " + plugin.getKey());
                    URL confFile = new URL(Valuestore.getInstance().getResources().getText(R.string.strMILabBasicUrl) + plugin.getValue());
                    HttpURLConnection connection = (HttpURLConnection)confFile.openConnection();
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("Cookie", "csrftoken="+asyncToken +";"+"sessionid="+asyncSID);
                    connection.connect();
                    // The old file is deleted before the new body is written, so a failure after
                    // this point leaves no file or a partial one for that plugin.
                    if (pluginConfFile.exists()) pluginConfFile.delete();
                    FileOutputStream fileOutputStream = new FileOutputStream(pluginConfFile);

                    InputStream inputStream = connection.getInputStream();
                    // Copies in 1 KB chunks until read returns -1 at end of stream, writing only
                    // the bytes read in each pass.
                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;
                    while ((bufferLength = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, bufferLength);
                    }
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    inputStream.close();

                    connection.disconnect();
                    Log.i("MILab", "Download finished and stored at " + pluginConfFile.getAbsolutePath());
                } catch(Exception e){
                    Log.e("MILab", "Exception " + e);
                }
            }

            // Always 0; onPostExecute doesn't look at it.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result){
            super.onPostExecute(result);
            // Runs on the main thread and passes null whether or not anything was fetched.
            listener.taskAction(null);
        }

        @Override
        protected void onProgressUpdate(Integer... values){
            super.onProgressUpdate(values);
        }
    }


    // adapter for recycler view
    /////////////////SimpleItemRecyclerViewAdapter///////////////
    public static class SimpleItemRecyclerViewAdapter extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {
        /**
         * The caller's list is stored as is, so changes to the TaskContent list are what the
         * adapter shows.
         */
        private final List<TaskContent.TaskItem> mValues;
        /**
         * "remove" gives the action button its remove-from-list role; any other value acts as add,
         * and the saved-look check in onBindViewHolder applies only to "add".
         */
        private final String listAction;
        private taskListener listener;

        SimpleItemRecyclerViewAdapter(List<TaskContent.TaskItem> items, String listAction, taskListener listener) {
            this.mValues = items;
            this.listAction = listAction;
            this.listener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_cardview, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            holder.mItem = mValues.get(position);
            holder.mNameView.setText(mValues.get(position).name);
            // Tapping the name and tapping the run button both send the task id to the listener.
            holder.mNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.taskAction(holder.mItem.id);
                }
            });

            // The card's initial is the name's first character, so every name must be non-empty.
            holder.mCapitalView.setText(Character.toString(mValues.get(position).name.charAt(0)));
            holder.mDescriptionView.setText(mValues.get(position).description);
            holder.mButtonView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.taskAction(holder.mItem.id);
                }
            });

            holder.mActionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In remove mode the item leaves MyITEMS and the listener gets "recycle"; this
                    // adapter never calls notify itself, so refreshing the list is up to the
                    // listener.
                    if (listAction.equalsIgnoreCase("remove")) {
                        if (TaskContent.MyITEMS.contains(holder.mItem)) {
                            TaskContent.MyITEMS.remove(holder.mItem);
                            // notify the main, change icon.
                            listener.taskAction("recycle");
                        }
                    } else{
                        // In add mode items are matched by name through itemInList, where -1 means
                        // absent, so a task whose name is already listed is never added twice; on
                        // success the button takes the saved look and the listener gets "sort".
                        if (TaskContent.itemInList(holder.mItem.name, TaskContent.MyITEMS) == -1) {
                            TaskContent.MyITEMS.add(holder.mItem);
                            holder.mActionView.setText(Valuestore.getInstance().getResources().getString(R.string.save_to_list));
                            holder.mActionView.setTextColor(Valuestore.getInstance().getResources().getColor(R.color.colorBrown));
                            holder.mActionView.setCompoundDrawablesWithIntrinsicBounds(Valuestore.getInstance().getResources().getDrawable(R.drawable.ic_check), null, null, null);
                            // notify the main, change icon.
                            listener.taskAction("sort");
                        }
                    }
                }
            });
            // Checked on every bind so an item already in MyITEMS shows the saved look as soon as
            // its card appears.
            if (listAction.equalsIgnoreCase("add") && TaskContent.itemInList(holder.mItem.name, TaskContent.MyITEMS) != -1) {
                holder.mActionView.setText(Valuestore.getInstance().getResources().getString(R.string.save_to_list));
                holder.mActionView.setTextColor(Valuestore.getInstance().getResources().getColor(R.color.colorBrown));
                holder.mActionView.setCompoundDrawablesWithIntrinsicBounds(Valuestore.getInstance().getResources().getDrawable(R.drawable.ic_check), null, null, null);
            }
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * An inner, non-static class, so its constructor can read the adapter's listAction to pick
         * the button's initial look.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            final TextView mNameView;
            final TextView mDescriptionView;
            final TextView mCapitalView;
            final TextView mActionView;
            final ImageButton mButtonView;
            TaskContent.TaskItem mItem;

            ViewHolder(View view) {
                super(view);
                mNameView = view.findViewById(R.id.name);
                mDescriptionView = view.findViewById(R.id.description);
                mCapitalView = view.findViewById(R.id.capital);
                mButtonView = view.findViewById(R.id.runtask_button);
                mActionView = view.findViewById(R.id.add_remove_list);
                if (listAction.equalsIgnoreCase("remove")) {
                    mActionView.setText(Valuestore.getInstance().getResources().getString(R.string.remove_from_list));
                    mActionView.setTextColor(Valuestore.getInstance().getResources().getColor(R.color.redPrimary));
                    mActionView.setCompoundDrawablesWithIntrinsicBounds(Valuestore.getInstance().getResources().getDrawable(R.drawable.ic_remove), null, null, null);
                } else {
                    mActionView.setText(Valuestore.getInstance().getResources().getString(R.string.add_to_list));
                    mActionView.setTextColor(Valuestore.getInstance().getResources().getColor(R.color.colorGreen));
                }
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mDescriptionView.getText() + "'";
            }
        }
    }

    // back press is ignored in the main screen
    @Override
    public void onBackPressed() {
    }
}
