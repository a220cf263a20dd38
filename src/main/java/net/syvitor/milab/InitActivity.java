/*
 * Start-up screen that requests the app's runtime permissions and decides where to go next.
 * onCreate builds a GetDeviceInfo and fires the permission request; the result callback, only when
 * every permission is granted, loads local preferences, the saved task list and the installed-task
 * set. While Valuestore.appStart is false it sets the flag, waits 2 s and opens the privacy terms
 * or the main screen; otherwise it goes straight to a running task's detail screen or the main
 * screen. Any denial closes the app's activities.
 */
package net.syvitor.milab;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class InitActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult to recognise this request's answer.
     */
    private static final int MULTIPLE_PERMISSION_REQUEST = 19;

    private GetDeviceInfo getDeviceInfo;

    private SharedPreferences DevicePrefs;
    private Activity thisActivity;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_init);

        thisActivity= this;
        // Created in onCreate on the main thread, so posted runnables run on the UI thread.
        handler = new Handler();
        // Same DeviceInfo file GetDeviceInfo uses; here only termAccept is read.
        DevicePrefs = getSharedPreferences("DeviceInfo", MODE_PRIVATE);

        Valuestore.executeCommand(new String[]{"su", "-c", "ls"});

        // Built with the application context so it does not hold on to this activity.
        getDeviceInfo = new GetDeviceInfo(getApplicationContext());

        // All further work waits for the answer in onRequestPermissionsResult.
        askForPermissions();
    }


    private Runnable appInit = new Runnable() {
        @Override
        public void run() {
            // Until the terms are accepted, each first start goes to PrivacyTerms.
            if(!DevicePrefs.getBoolean("termAccept", false)){
                startActivity(new Intent(thisActivity, PrivacyTerms.class));
            }else {
                startActivity(new Intent(thisActivity, MainActivity.class));
            }
        }
    };

    private Runnable appRunning = new Runnable() {
        @Override
        public void run() {
            // A non-null running task ID reopens that task's detail screen.
            if(StatusVariable.runningTaskID != null){
                Intent intent=new Intent(getApplicationContext(), ItemDetailActivity.class);
                intent.putExtra("item_id", StatusVariable.runningTaskID);
                // NEW_TASK is required because the start goes through the application context;
                // CLEAR_TOP with SINGLE_TOP reuses an existing detail screen instead of stacking
                // another.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                getApplication().startActivity(intent);
            }else {
                startActivity(new Intent(thisActivity, MainActivity.class));
            }
        }
    };

    private void askForPermissions(){
        // ACCESS_BACKGROUND_LOCATION exists only from Q, and from R on it is denied when asked
        // together with the foreground location, so it is requested only on Q.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
            ActivityCompat.requestPermissions(thisActivity, new String[]{
                    Manifest.permission.INTERNET,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CHANGE_NETWORK_STATE,
                    Manifest.permission.CHANGE_WIFI_STATE,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            }, MULTIPLE_PERMISSION_REQUEST);
        }else {
            ActivityCompat.requestPermissions(thisActivity, new String[]{
                    Manifest.permission.INTERNET,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CHANGE_NETWORK_STATE,
                    Manifest.permission.CHANGE_WIFI_STATE,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, MULTIPLE_PERMISSION_REQUEST);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (requestCode == MULTIPLE_PERMISSION_REQUEST) {
            if (hasAllPermissionsGranted(grantResults)) {
                new SharedPreferencesManager(getApplicationContext()).readLocalPreferences();
                getDeviceInfo.getMyList();
                getDeviceInfo.getInstalledTask();
                // Setting appStart here makes the delayed terms-or-main flow run once; later
                // passes go to appRunning at once.
                if(!Valuestore.appStart) {
                    setContentView(R.layout.activity_init);
                    Valuestore.appStart = true;
                    // The 2000 ms delay keeps the start-up layout on screen before moving on.
                    handler.postDelayed(appInit, 2000);
                }else{
                    handler.post(appRunning);
                }
            } else {
                // finishAffinity closes this activity and those below it in the task with the same
                // affinity.
                finishAffinity();
            }
        }
    }

    private boolean hasAllPermissionsGranted(@NonNull int[] grantResults) {
        // An empty result array, as on an interrupted request, passes as all granted.
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }
}
