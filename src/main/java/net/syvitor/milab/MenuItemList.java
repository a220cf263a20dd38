/*
 * Runs the side menu screen: it shows the stored user name, sends menu choices to settings, about,
 * privacy or issue reporting, and asks MainActivity to stop uploading on entry. The name comes
 * from the same MyPrefs file MainActivity reads and is re-read on every resume. Issue reporting
 * inflates a popup whose send button hands UploadLogs a "device_log" string built from its two
 * text fields, and the menu handler wraps the popup between broadcasts that stop and restart
 * logcat collection.
 */
package net.syvitor.milab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

public class MenuItemList extends AppCompatActivity{
    private Activity thisActivity;
    private TextView menuUser;
    private SharedPreferences sharedPreferences;
    private String username;
    private PopupWindow reportPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        thisActivity = this;
        // Same file name as MainActivity's MyPrefs, so both read the same UserName, with "guest"
        // when none is stored.
        sharedPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        username = sharedPreferences.getString("UserName", "guest");

        Toolbar toolbar = findViewById(R.id.toolbar);
        menuUser = findViewById(R.id.menu_user);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        NavigationView nvMenu = findViewById(R.id.nv_menu);
        // The StopUploading broadcast below is handled by MainActivity's receiver, which cancels a
        // running upload task.
        nvMenu.setNavigationItemSelectedListener(navigationItem);
        // stop uploading once enter items
        sendBroadcast(new Intent("MILab.ItemDetailActivity.StopUploading"));
    }

    /**
     * Every selection returns true and so counts as handled, including ids that aren't listed.
     */
    private NavigationView.OnNavigationItemSelectedListener navigationItem = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.settings:
                    startActivity(new Intent(thisActivity, SettingsActivityX.class));
                    break;
                case R.id.about:
                    startActivity(new Intent(thisActivity, MenuAbout.class));
                    break;
                case R.id.privacy:
                    startActivity(new Intent(thisActivity, MenuPrivacy.class));
                    break;
                case R.id.report_issue:
                    // Logcat is stopped before the popup is built, and the start broadcast is sent
                    // once reportIssue returns.
                    sendBroadcast(new Intent("MILab.Status.stopLogcat"));
                    reportIssue();
                    sendBroadcast(new Intent("MILab.Status.startLogcat"));
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the name so a login or logout stored while this screen was hidden shows up.
        setUsername();
    }

    public void setUsername() {
        username = sharedPreferences.getString("UserName", "guest");
        menuUser.setText(username);
    }

    public void reportIssue() {
        LayoutInflater inflater = (LayoutInflater) thisActivity.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popUpView = inflater.inflate(R.layout.report_issues, null);

        final EditText issue = popUpView.findViewById(R.id.issue);
        final EditText description = popUpView.findViewById(R.id.description);

        // cancel and send reports buttons
        Button cancelReport = popUpView.findViewById(R.id.cancel_report);
        cancelReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reportPopup.dismiss();
            }
        });

        Button sendReport = popUpView.findViewById(R.id.send_report);
        sendReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty fields become "--", so neither part is empty; an empty issue and a
                // description "crash on start" give "device_log;--;crash on start".
                String mIssue = issue.getText().toString().length() == 0 ? "--" : issue.getText().toString();
                String newDescription = description.getText().toString().length() != 0 ? description.getText().toString() : "--";

                // archive device log and send directly.
                new UploadLogs(thisActivity, "device_log;" + mIssue + ";" + newDescription);
                reportPopup.dismiss();
            }
        });

        // calculate popup window size
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The popup takes 90% of the screen width, e.g. 1080 px gives 972 px, and its height wraps
        // the content.
        int width = (int) (dm.widthPixels * 0.9f);
        int height = LinearLayout.LayoutParams.WRAP_CONTENT;

        // The fourth argument makes the popup focusable so its EditTexts can take keyboard input;
        // both buttons dismiss it through this field.
        reportPopup = new PopupWindow(popUpView, width, height, true);
        // Centered vertically and shifted 50 px up from the center.
        reportPopup.showAtLocation(popUpView, Gravity.CENTER_VERTICAL, 0, -50);
    }
}
