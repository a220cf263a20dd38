/*
 * Terms screen with two choices. Accepting stores termAccept=true in the private "DeviceInfo"
 * preferences and opens MainActivity. Cancelling sends the task to the back and ends the whole
 * process.
 */
package net.syvitor.milab;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

public class PrivacyTerms extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_terms);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Kept in a variable because inside the click listener, "this" refers to the listener and
        // not to the activity.
        final Activity activity = this;
        AppCompatButton button_accept = findViewById(R.id.term_btn);
        button_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sp = getSharedPreferences("DeviceInfo", MODE_PRIVATE);
                SharedPreferences.Editor edit = sp.edit();
                edit.putBoolean("termAccept", true);
                // apply() writes in the background while MainActivity starts; this activity is not
                // finished, so it stays on the back stack.
                edit.apply();
                startActivity(new Intent(activity, MainActivity.class));
            }
        });
        AppCompatButton button_cancel = findViewById(R.id.term_cancel);
        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving the task back first takes it out of view before the process is killed;
                // System.exit runs only if killProcess has not already ended the process.
                moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
    }
}
