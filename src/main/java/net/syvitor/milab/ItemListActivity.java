/*
 * Shows the task list as the app's main screen and keeps login state, log uploads and the list
 * itself in step. A single scheduled thread does the login work. Every 30 minutes it rereads the
 * stored login into the fields ending in 2. Every two hours it compares those fields with the
 * current day and logs the user out once the session has run out. The bottom bar drives everything
 * else: the menu, uploads through uploadLog, refreshes through fetchJson, and login or logout
 * after telling any running upload to stop. fetchJson refills the shared TaskContent lists,
 * downloads one config file per plugin and binds the adapter again.
 */
package net.syvitor.milab;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * This is the main page of task list, show a list of all units Task. If a tablet is used, two-fragmented
 * view is used for task details and general information
 */
public class ItemListActivity extends AppCompatActivity {
    /**
     * True when the layout has an item_detail_container, meaning a wide screen where a tapped task
     * opens as a fragment beside the list instead of as a new activity.
     */
    private boolean mTwoPane;
    /**
     * Created only after every permission is granted; onDestroy cancels its update check when it
     * exists.
     */
    UpdateApplication myUpdateApplication;
    /**
     * MyPrefs holds the login (UserName, SessionID, CsrfToken, ExpDate), the default preferences
     * hold the settings read in onPostResume, and DeviceInfo records whether the battery
     * optimization prompt was already shown.
     */
    SharedPreferences DevicePref, sharedpreferences, sharedPref;
    SharedPreferences.Editor editor;
    TextView userOrGuestView;
    Activity thisActivity;
    int myPID = android.os.Process.myPid();
    private PopupWindow logoutPopup;
    /**
     * Always true, so onBackPressed ignores the back key.
     */
    private final boolean blockBackPressed = true;
    private static final int MULTIPLE_PERMISSION_REQUEST = 19, BATTERY_OPTIMIZATION = 17;
    GetDeviceInfo getDeviceInfo;
    UploadLogs instanceUploadLogs;
    Menu menu;
    //自定义方法参数
    Date date;
    /**
     * Filled by getPref from MyPrefs; sessionid and csrftoken become the request cookie in
     * fetchJson.
     */
    String expdate = null, username = null, sessionid = null, csrftoken = null;
    /**
     * Day, month abbreviation and year cut as text from the stored expiry and from the current
     * date.
     */
    String expday = null, expmon = null, expyer = null, curday = null, curmon = null, curyer = null;
    int expnummon = 0, curnummon = 0;
    /**
     * The copies ending in 2 are what checkExp and fetchJson read; getPref sets all six at the end
     * of each run.
     */
    String expyer2 = null, curyer2 = null;
    String expday2 = null, curday2 = null;
    int expnummon2 = 0, curnummon2 = 0;
    boolean expire = false;
    //判断是否在过期日期
    Runnable checkExp = new Runnable() {
        // Marks the session expired when the expiry day is today or earlier: an earlier year, the
        // same year with an earlier month, or the same month with a day not after today. With
        // equal years and months, expiry day 5 against current day 5 expires, while 6 against 5
        // does not. Nothing is checked while no expiry is stored or its month matched no name
        // (month 0).
        @Override
        public void run() {
            // Reset on every run, so one expired result does not carry over to a later run after a
            // new login is stored.
            expire = false;
            if(expyer2!=null && expnummon2!=0 && expday2!=null){
                if(Integer.valueOf(expyer2)<Integer.valueOf(curyer2)){
                    expire = true;
                }else if(Integer.valueOf(expyer2).equals(Integer.valueOf(curyer2))){
                    if(expnummon2<curnummon2){
                        expire = true;
                    }else if(expnummon2==curnummon2 && Integer.valueOf(expday2)<=Integer.valueOf(curday2)){
                        expire = true;
                    }
                }
            }
            // On expiry it broadcasts the user status change, resets StatusVariable to guest and
            // clears every MyPrefs entry, so the next getPref finds no login.
            if(expire == true){
                Intent intent = new Intent("MILab.Status.User");
                sendBroadcast(intent);
                StatusVariable.username = "guest";
                StatusVariable.logged = false;
                runOnUiThread(ItemListActivity.this::setUsername);   // views belong to the UI thread
                editor.clear();
                editor.commit();
            }
        }
    };
    //把月份缩写换成数字用于比较
    public int MonToNum(String mon){
        // Maps a three-letter English month name to 1 through 12 so dates compare as numbers. Any
        // other text gives 0, which both date checks treat as no expiry.
        switch(mon){
            case"Jan":return 1;
            case"Feb":return 2;
            case"Mar":return 3;
            case"Apr":return 4;
            case"May":return 5;
            case"Jun":return 6;
            case"Jul":return 7;
            case"Aug":return 8;
            case"Sep":return 9;
            case"Oct":return 10;
            case"Nov":return 11;
            case"Dec":return 12;
            default:return 0;
        }
    }
    //获取存在sharedpreferences里的登陆信息
    Runnable getPref = new Runnable() {
        // Reads the login from MyPrefs and splits dates into comparable parts. The stored expiry
        // is cut by position: two-digit day at 0 to 1, three-letter month at 3 to 5, four-digit
        // year at 7 to 10. The current date is cut from Date.toString, whose text has the month at
        // 4 to 6, the day at 8 to 9 and the year as its last four characters. With no expiry
        // stored the expiry fields become null, which turns off both checkExp and the cookie in
        // fetchJson.
        @Override
        public void run() {
            expdate = sharedpreferences.getString("ExpDate", null);
            StatusVariable.username = sharedpreferences.getString("UserName", "guest");
            sessionid = sharedpreferences.getString("SessionID", null);
            csrftoken = sharedpreferences.getString("CsrfToken", null);
            if(expdate!=null){
                expday = expdate.substring(0,2);
                expmon = expdate.substring(3,6);
                expyer = expdate.substring(7,11);
                curday = date.toString().substring(8,10);
                curmon = date.toString().substring(4,7);
                curyer = date.toString().substring(date.toString().length()-4);
                expnummon = MonToNum(expmon);
                curnummon = MonToNum(curmon);
            }else{
                expday = null;
                expmon = null;
                expyer = null;
            }
            expyer2 = expyer;
            expnummon2 = expnummon;
            expday2 = expday;
            curyer2 = curyer;
            curnummon2 = curnummon;
            curday2 = curday;
        }
    };

    /**
     * Sets up the toolbar, preferences and scheduled login checks, and binds the list to whatever
     * TaskContent.ITEMS holds now. It then wires the bottom bar, asks for permissions, and
     * registers the remote monitor receiver that onDestroy unregisters.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_list);
        thisActivity = this;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getTitle());
        userOrGuestView = findViewById(R.id.userorguest);
        sharedpreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sharedpreferences.edit();
        //当前系统日期
        date = Calendar.getInstance().getTime();
        //app一开启首先定时读搜索存在sharedpreferences里的的登陆信息,以及定时查看是否过期
        // one thread: the first expiry check runs after the first read of the login information
        ScheduledExecutorService service = Executors.newScheduledThreadPool(1);
        // Both tasks share the one worker thread, so a checkExp run never overlaps a getPref run.
        service.scheduleAtFixedRate(getPref, 0, 30, TimeUnit.MINUTES);
        service.scheduleAtFixedRate(checkExp, 0, 2, TimeUnit.HOURS);
        View recyclerView = findViewById(R.id.item_list);
        assert recyclerView != null;
        setupRecyclerView((RecyclerView) recyclerView);
        // The detail container exists only in the wide layout, and its presence is what turns on
        // two-pane mode.
        if (findViewById(R.id.item_detail_container) != null) {
            mTwoPane = true;
        }
        BottomNavigationView navigation = findViewById(R.id.bnv_menu);
        menu = navigation.getMenu();
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Built on every tap but sent only for login and logout, so a running upload is
                // cancelled through brStopUploading before the user changes.
                Intent stopIntent = new Intent();
                stopIntent.setAction("MILab.ItemDetailActivity.StopUploading");
                switch (item.getItemId()) {
                    //打开menuList页面
                    case R.id.menu_bar:
                        Intent menuList = new Intent(thisActivity, MenuItemList.class);
                        startActivity(menuList);
                        break;
                    case R.id.upload:
                        uploadLog.run();
                        break;
                    case R.id.refresh:
                        refreshTask();
                        break;
                    //登陆与登出
                    case R.id.login:
                        sendBroadcast(stopIntent);
                        Intent login = new Intent(thisActivity, LoginActivity.class);
                        startActivity(login);
                        break;
                    case R.id.logout:
                        sendBroadcast(stopIntent);
                        clientLogout();
                        break;
                }
                return true;
            }
        });
        // The task list is loaded from local storage only after every permission is granted, in
        // onRequestPermissionsResult.
        askForPermissions();
        getDeviceInfo = new GetDeviceInfo(thisActivity.getBaseContext());
        /** Register BroadcastReceiver for remote monitor commands */
        registerReceiver(brRemoteMonitor, new IntentFilter("MILab.RemoteMonitor"));
        DevicePref = getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Refreshes the greeting and login buttons each time the screen returns, since logging in
        // happens in another activity.
        setUsername();
        // Tells listeners the main page is now in front; onPause sends the matching back status.
        Intent UIintent = new Intent("MILab.Status.MainPage");
        UIintent.putExtra("status", "front");
        sendBroadcast(UIintent);

        getDeviceInfo.getInstalledTask();
        // Start to upload logs if needed
        String start_cmd = getIntent().getStringExtra("command");
        // Uploads start on every resume when automatic upload is on, which is its default, or when
        // the activity was started with a command extra.
        if(sharedPref.getBoolean("key_upload_auto", true) || start_cmd != null) {
            uploadLog.run();
        }
        // Enable device monitoring
        if(sharedPref.getBoolean("monitor_device", false) && !StatusVariable.startStatusMonitor){
            ((Valuestore) thisActivity.getApplication()).startMonitorDevice();
        }
        // The battery optimization exemption is requested only while monitoring is on, only on
        // Android M and later, and only until onActivityResult has stored that it was asked.
        if(sharedPref.getBoolean("monitor_device", false) && !DevicePref.getBoolean("request_battery_opt", false) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, BATTERY_OPTIMIZATION);
        }
    }

    /**
     * Sends the back status so listeners know the main page has left the front.
     */
    @Override
    protected void onPause(){
        super.onPause();
        Intent UIintent = new Intent("MILab.Status.MainPage");
        UIintent.putExtra("status", "back");
        sendBroadcast(UIintent);
    }

    /** Release resources and unregister receiver if necessary.**/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(brRemoteMonitor);
        if (instanceUploadLogs != null)   // brStopUploading is registered while an upload is held
            getApplicationContext().unregisterReceiver(brStopUploading);
        if (myUpdateApplication != null) {
            myUpdateApplication.cancelCheckUpdate();
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // The flag is stored whatever the user chose, so the prompt is not shown again even after
        // a refusal.
        if(requestCode==BATTERY_OPTIMIZATION){
            SharedPreferences.Editor DeviceEditor = DevicePref.edit();
            DeviceEditor.putBoolean("request_battery_opt", true);
            DeviceEditor.apply();
        }
    }

    /**
     * Functions for log out and others
     **/
    private void setUsername() {
        // Greets by the current StatusVariable name and shows the login button to a guest, the
        // logout button to anyone else. It touches views, so it must run on the UI thread.
        MenuItem loginBT = menu.findItem(R.id.login);
        MenuItem logoutBT = menu.findItem(R.id.logout);
        userOrGuestView.setText("Hello! " + StatusVariable.username);
        if (StatusVariable.username.equals("guest")) {
            loginBT.setVisible(true);
            logoutBT.setVisible(false);
        } else {
            loginBT.setVisible(false);
            logoutBT.setVisible(true);
        }
    }

    //退出时删除sharedpreferences
    private void clientLogout() {
        // Asks for confirmation in a popup before logging out. Confirming clears all of MyPrefs,
        // resets the user to guest, updates the buttons and broadcasts the status change; cancel
        // only closes the popup.
        LayoutInflater layoutInflater = (LayoutInflater) thisActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.activity_logout, null);
        Button cancel = popupView.findViewById(R.id.trytocancelinlogout);
        Button logout = popupView.findViewById(R.id.logoutbutton);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.clear();
                editor.commit();
                logoutPopup.dismiss();
                StatusVariable.username = "guest";
                StatusVariable.logged = false;
                setUsername();
                Intent intent = new Intent("MILab.Status.User");
                sendBroadcast(intent);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logoutPopup.dismiss();
            }
        });
        //SET THE WINDOW SIZE
        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // For example, a screen 1080 pixels wide gives a popup 972 pixels wide.
        int dialogWidth = (int)(dm.widthPixels*0.9F); //宽度设置为屏幕的0.9
        // The last argument makes the popup focusable, so it takes key and touch input while it is
        // open.
        logoutPopup = new PopupWindow(popupView, dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        logoutPopup.showAtLocation(popupView, Gravity.CENTER_VERTICAL, 0, 0);
    }

    /**
     * Private functions: to update the view
     */
    private void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        // The adapter keeps the shared TaskContent.ITEMS list it is given, which is why
        // refreshTask detaches it before clearing that list.
        recyclerView.setAdapter(new SimpleItemRecyclerViewAdapter(TaskContent.ITEMS));
    }

    /** New APIs to each activity for Permission Management**/
    private void askForPermissions() {
        // Android Q is the only release that also asks for background location in this request.
        // The request code lets onRequestPermissionsResult pick out this answer.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {   // from R on, background location asked with these is denied
            ActivityCompat.requestPermissions(thisActivity,
                    new String[]{Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CHANGE_NETWORK_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                    MULTIPLE_PERMISSION_REQUEST);
        } else {
            ActivityCompat.requestPermissions(thisActivity,
                    new String[]{Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CHANGE_NETWORK_STATE,
                            Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    MULTIPLE_PERMISSION_REQUEST);
        }
    }

    /**
     * Only the answer to MULTIPLE_PERMISSION_REQUEST is handled. When every permission is granted
     * it starts the update check, loads the stored task list into TaskContent and binds the list
     * again. Any denial closes all of the app's activities in this task.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        /** The requestCode is the one passed to ActivityCompat.requestPermissions method.**/
        /** The array grantResults of grant results in the callback. **/
        // MULTIPLE_PERMISSION_REQUEST is the requestCode for permissions request.
        if (requestCode == MULTIPLE_PERMISSION_REQUEST) {
            // If request is cancelled, the result arrays are empty.
            if (hasAllPermissionsGranted(grantResults)) {
                myUpdateApplication = new UpdateApplication(ItemListActivity.this);
                myUpdateApplication.checkUpdate();
                /*  Start to fetch the list of tasks from local storage */
                new SharedPreferencesManager(getApplicationContext()).readLocalPreferences();
                View recyclerView = findViewById(R.id.item_list);
                assert recyclerView != null;
                setupRecyclerView((RecyclerView) recyclerView);
                Toast.makeText(thisActivity, "Get list of Tasks from local storage.", Toast.LENGTH_SHORT).show();
            } else {
                finishAffinity();
            }
        }
    }

    //This method checks whether all permissions get granted
    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        // Returns false at the first denied entry. An empty array, as from a cancelled request,
        // passes the loop and counts as all granted.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    /** Functions for upload all logs & refresh the whole list **/
    Runnable backgroundService = new Runnable() {
        // Sets the monitor flag before starting StatusUpdate, so a second startService command
        // does not start it twice. On Android O and later it must be started as a foreground
        // service.
        @Override
        public void run() {
            StatusVariable.startStatusMonitor = true;
            Intent i = new Intent(thisActivity, StatusUpdate.class);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                ItemListActivity.this.startForegroundService(i);
            } else {
                ItemListActivity.this.startService(i);
            }
        }
    };

    /**
     * Reads remote commands from the command extra: startService starts the status monitor if it
     * is not running, and upload runs the same upload as the bottom bar.
     */
    BroadcastReceiver brRemoteMonitor = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String command = intent.getStringExtra("command");
            if (command.equals("startService")) {
                if (!StatusVariable.startStatusMonitor) {
                    backgroundService.run();
                }
            } else if (command.equals("upload")) {
                uploadLog.run();
            }
        }
    };

    /* BroadcastReceiver to stop uploading logs */
    public BroadcastReceiver brStopUploading = new BroadcastReceiver() {
        // Cancels the held upload if it is still running, then unregisters itself and drops the
        // upload. The next uploadLog therefore registers it again and starts afresh.
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("MILab", "Received broadcast: " + intent.getAction());
            /** Stop uploading logs if possible **/
            if(instanceUploadLogs != null && instanceUploadLogs.instance!=null && !instanceUploadLogs.instance.isCancelled()){
                Log.i("MILab", "Stop upload logs");
                instanceUploadLogs.instance.cancel(true);
            }
            getApplicationContext().unregisterReceiver(this);
            instanceUploadLogs = null;
        }
    };

    /**
     * Keeps at most one upload going. A new UploadLogs for task_log is made when none is held or
     * the held one has finished; a running one is left alone. Nothing here starts it beyond
     * constructing it.
     */
    Runnable uploadLog = new Runnable() {
        @Override
        public void run() {
            /** Register a broadcast receiver to stop uploading **/
            // registered while no upload is held; brStopUploading unregisters it and drops the upload
            if (instanceUploadLogs == null)
                getApplicationContext().registerReceiver(brStopUploading, new IntentFilter("MILab.ItemDetailActivity.StopUploading"));
            // An UploadLogs whose instance is null falls to the else branch and is replaced.
            if(instanceUploadLogs != null && instanceUploadLogs.instance!=null) {
                /** Only start a new upload if the previous one has finished */
                if(instanceUploadLogs.instance.getStatus() == AsyncTask.Status.FINISHED) {
                    instanceUploadLogs = new UploadLogs(thisActivity, "task_log");
                }
            } else {
                /** To upload all logs to the server **/
                instanceUploadLogs = new UploadLogs(thisActivity, "task_log");
            }
        }
    };

    private void refreshTask() {
        // the list is refilled off the UI thread: no view shows it until onPostExecute binds it again
        ((RecyclerView) findViewById(R.id.item_list)).setAdapter(null);
        TaskContent.ITEMS.clear();
        TaskContent.ITEM_MAP.clear();
        new fetchJson().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * super is not called, so the activity's default back handling never runs.
     */
    @Override
    public void onBackPressed() {
        if (blockBackPressed) {
            // do nothing
        }
    }

    /**
     * Fetches the task list from the server on a pool thread. It returns -1 when the list could
     * not be read and 0 otherwise; plugin download failures are only logged and still give 0.
     */
    private class fetchJson extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            //Server Connection here
            try {
                Log.i("MILab", "refreshTask is called.");
                URL url = new URL(getResources().getText(R.string.strMILabBasicUrl)+"/alltaskjson");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                //传cookie进去
                if(sessionid !=null)Log.i("Milab", "This is sessionid = [set]");
                if(csrftoken!=null)Log.i("Milab", "This is csrftoken = [set]");
                // The cookie is sent only while the stored session is still valid, the exact
                // opposite of the checkExp test: a later year, the same year with a later month,
                // or the same month with a later day. With equal years and months, expiry day 12
                // sends it on day 11 but not on day 12.
                if(sessionid!=null && csrftoken!=null && expyer2!=null && expnummon2!=0 && expday2!=null){
                    if(Integer.valueOf(expyer2)>Integer.valueOf(curyer2)){
                        connection.setRequestProperty("Cookie", "csrftoken="+ csrftoken +";sessionid="+sessionid);
                    }else if(Integer.valueOf(expyer2).equals(Integer.valueOf(curyer2))){
                        if(expnummon2>curnummon2){
                            connection.setRequestProperty("Cookie", "csrftoken="+ csrftoken +";sessionid="+sessionid);
                        }else if(expnummon2==curnummon2 && Integer.valueOf(expday2)>Integer.valueOf(curday2)){
                            connection.setRequestProperty("Cookie", "csrftoken="+ csrftoken +";sessionid="+sessionid);
                        }
                    }
                }
                connection.connect();
                JsonParser jsonParser = new JsonParser();
                // The body is parsed as one JSON object, and each entry of its Tasks array must
                // carry all ten fields read below.
                InputStreamReader streamReader = new InputStreamReader((InputStream) connection.getContent());
                JsonObject rootObj = jsonParser.parse(streamReader).getAsJsonObject();
                JsonArray taskarray = rootObj.getAsJsonArray("Tasks");
                for (int i = 0; i< taskarray.size(); i++){
                    JsonElement jsonElement = taskarray.get(i);
                    JsonObject jsonObject = jsonElement.getAsJsonObject();
                    TaskContent.TaskItem taskItem = new TaskContent.TaskItem(
                            jsonObject.get("id").getAsString(), jsonObject.get("name").getAsString(),
                            jsonObject.get("description").getAsString(), jsonObject.get("taskfilePath").getAsString(),
                            jsonObject.get("taskversion").getAsString(), jsonObject.get("applicationid").getAsString(),
                            jsonObject.get("pluginName").getAsString(), jsonObject.get("pluginfilePath").getAsString(),
                            jsonObject.get("pluginversion").getAsString(), jsonObject.get("closed").getAsBoolean());

                    // Closed tasks are dropped, so neither ITEMS nor ITEM_MAP ever holds one after
                    // a refresh.
                    if(!taskItem.closed) {
                        TaskContent.ITEMS.add(taskItem);
                        TaskContent.ITEM_MAP.put(taskItem.id, taskItem);
                    }
                }
                streamReader.close();
                connection.disconnect();
            } catch (IOException | JsonParseException | IllegalStateException e) {   // also a reply that is not JSON
                e.printStackTrace();
                return -1;
            }

            // Keyed by plugin name, so each plugin is downloaded once; when several tasks share a
            // name, the last task's path wins.
            Map<String, String> urlmap = new HashMap<>();
            for (TaskContent.TaskItem taskItem:TaskContent.ITEMS) {
                urlmap.put(taskItem.pluginName, taskItem.pluginfilePath);
            }
            for (Map.Entry<String,String> entry:urlmap.entrySet()) {
                URL url;
                try {
                    url = new URL(getResources().getText(R.string.strMILabBasicUrl) +entry.getValue());
                    HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    //传cookie进去
                    SharedPreferences settings = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                    // This download reads the cookie straight from MyPrefs each time, with no
                    // expiry test, instead of using the fields.
                    urlConnection.setRequestProperty("Cookie", "csrftoken="+ settings.getString("CsrfToken", null) +";sessionid="+settings.getString("SessionID", null));
                    urlConnection.connect();
                    File filesDir = getFilesDir();
                    File file = new File(filesDir, entry.getKey() +".cfg");
                    // The file must resolve inside the files directory. A plugin name such as ../x
                    // would land outside it, so it is refused, logged by the catch below, and the
                    // loop moves on to the next plugin.
                    if(!file.getCanonicalPath().startsWith(filesDir.getCanonicalPath() + File.separator)) {
                        urlConnection.disconnect();
                        throw new IOException("Invalid plugin file name: " + entry.getKey());
                    }
                    // Each download replaces the earlier file of the same name and is copied in
                    // 1024-byte chunks until read returns -1.
                    if(file.exists()) file.delete();
                    FileOutputStream fileOutput = new FileOutputStream(file);
                    InputStream inputStream = urlConnection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int bufferLength;
                    while ((bufferLength = inputStream.read(buffer)) != -1) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                    fileOutput.flush();
                    fileOutput.close();
                    inputStream.close();
                    Log.i("MILab", "Download finished and stored at "+file.getAbsolutePath());
                } catch (Exception e) {
                    Log.e("MILab", "Exception " + e);
                }
            }
            return 0;
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            if (integer == -1) {   // nothing fetched: the stored list is shown again
                new SharedPreferencesManager(getApplicationContext()).readLocalPreferences();
                setupRecyclerView((RecyclerView) findViewById(R.id.item_list));
                Toast.makeText(thisActivity, "Fail to fetch the list of Tasks from server.", Toast.LENGTH_SHORT).show();
                return;
            }
            setupRecyclerView((RecyclerView) findViewById(R.id.item_list));
            new SharedPreferencesManager(getApplicationContext()).updateLocalPreferences();
            Toast.makeText(thisActivity, "The latest list of Tasks has been fetched from server.", Toast.LENGTH_SHORT).show();
            /** Update Storage list */
            getDeviceInfo.getInstalledTask();
        }
    }

    /**
     * Shows each task as its 1-based position and its name. A tap opens the task by id, in the
     * side pane when mTwoPane is set and in ItemDetailActivity otherwise. The list is read on
     * every bind.
     */
    public class SimpleItemRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleItemRecyclerViewAdapter.ViewHolder> {

        private final List<TaskContent.TaskItem> mValues;

        public SimpleItemRecyclerViewAdapter(List<TaskContent.TaskItem> items) {
            mValues = items;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_content, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
            holder.mItem = mValues.get(position);
            // Position 0 is shown as 1.
            holder.mIdView.setText(String.valueOf(position + 1));
            holder.mContentView.setText(mValues.get(position).name);
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTwoPane) {
                        Bundle arguments = new Bundle();
                        arguments.putString("item_id", holder.mItem.id);
                        ItemDetailFragment fragment = new ItemDetailFragment();
                        fragment.setArguments(arguments);
                        getSupportFragmentManager().beginTransaction()
                                .replace(R.id.item_detail_container, fragment)
                                .commit();
                    } else {
                        Context context = v.getContext();
                        Intent intent = new Intent(context, ItemDetailActivity.class);
                        intent.putExtra("item_id", holder.mItem.id);

                        context.startActivity(intent);
                    }
                }
            });
        }
        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Holds the row's views and the task bound to it, so the click listener opens the task
         * bound when the tap happens.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            final View mView;
            final TextView mIdView;
            final TextView mContentView;
            TaskContent.TaskItem mItem;
            ViewHolder(View view) {
                super(view);
                mView = view;
                mIdView = view.findViewById(R.id.id);
                mContentView = view.findViewById(R.id.content);
            }

            @Override
            public String toString() {
                // Appends the row's shown name to the default description, for logs.
                return super.toString() + " '" + mContentView.getText() + "'";
            }
        }
    }
}
