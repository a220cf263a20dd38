/*
 * Logs a user in against a web server through a CSRF-protected form. The login button starts the
 * runlogin task, which reads the two text fields on the UI thread, makes one request to obtain a
 * csrftoken cookie, then sends a second request as a POST carrying that token and the credentials.
 * A sessionid cookie in the POST's response counts as success. On success the task sets the shared
 * status fields, saves the name, session value, expiry text and returned token in the "MyPrefs"
 * preferences, finishes the screen and sends a "MILab.Status.User" broadcast. Any other outcome
 * ends in an alert dialog shown on the UI thread, and a second button opens RegisterActivity.
 */
package net.syvitor.milab;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class LoginActivity extends AppCompatActivity {

    /**
     * Runs the whole login exchange off the UI thread. It returns 0 on every path that returns, so
     * the outcome is carried only by side effects (preferences, status fields, dialogs), and
     * onPostExecute does nothing with it.
     */
    private class runlogin extends AsyncTask<Void, Integer, Integer> {

        /**
         * Copied from the text fields in onPreExecute, before doInBackground starts, so the worker
         * thread never touches the views.
         */
        String username;
        String password;


        /**
         * Runs on the UI thread before doInBackground, which is why the views are read here and
         * not in the background step.
         */
        @Override
        public void onPreExecute(){
            EditText usernameinl = findViewById(R.id.editText);
            EditText passwordinl = findViewById(R.id.editText2);
            username = usernameinl.getText().toString();
            password = passwordinl.getText().toString();
        }
        protected Integer doInBackground(Void...arg0) {
            try {
                URL url = new URL("https://login-server.example/accounts/login/");
                // first request only fetches the CSRF cookie
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            Log.i("MILab","problem here +++++++++++++++++++++111111");
                Log.i("MILab",String.valueOf(urlConnection));
                // Asking for the headers sends the default GET request and blocks until the
                // response arrives.
                Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
            Log.i("MILab","problem here +++++++++++++++++++++222222222222");
                List<String> setCookieList = headerFields.get("Set-Cookie");
                String csrfToken = null;
                if (setCookieList != null) {
                    for (String cookies : setCookieList) {
                        if (cookies.contains("csrftoken")) {
                            // Takes the value of the first cookie that mentions csrftoken. For
                            // "csrftoken=abc; Path=/", the part before ';' is "csrftoken=abc" and
                            // the part after '=' is "abc".
                            csrfToken = cookies.split(";")[0].split("=")[1];
                            break;
                        }
                    }
                }
                // Without a token the POST could not carry one, so the task stops here without
                // showing any dialog.
                if (csrfToken == null) {
                    urlConnection.disconnect();
                    return 0;
                }

                urlConnection.disconnect();
                // A fresh connection is opened because one that has already sent its request can't
                // be reused for the POST.
                urlConnection = (HttpURLConnection) url.openConnection();
                // Redirects are not followed, so the Set-Cookie headers read below come from the
                // login response itself and not from a page it redirects to.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                // The same token goes out both as a cookie and as the csrfmiddlewaretoken form
                // field, the pair that a double-submit CSRF check matches.
                urlConnection.setRequestProperty("Cookie", "csrftoken=" + csrfToken);
                urlConnection.setRequestProperty("Cache-Control", "no-cache");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes("csrfmiddlewaretoken=");
                wr.write(csrfToken.getBytes());
                // The credentials are URL-encoded so that characters such as '&' or '=' in them
                // can't split the form body. The token is written as is.
                wr.writeBytes("&username="+URLEncoder.encode(username, "UTF-8"));
                wr.writeBytes("&password="+URLEncoder.encode(password, "UTF-8"));
                wr.writeBytes("&login=login");
                Log.i("MILab","CSRF token sent");
                wr.flush();
                wr.close();
                // Reading the headers after the body stream is closed is what sends the POST and
                // waits for its response.
                List<String> cookieHeaders = urlConnection.getHeaderFields().get("Set-Cookie");
                String sessionID = "";
                String expDate = null;   // none is stored for a cookie without a date
                String responseCsrfToken = "";
                if (cookieHeaders != null) {
                    for (String cookie : cookieHeaders) {

                        Log.i("Milab",cookie.split("=")[0]);
                        if (cookie.contains("sessionid")) {
                            int start = cookie.indexOf("=");
                            int end = cookie.indexOf(";");
                            // Takes the value between the first '=' and the first ';'. For
                            // example, "sessionid=xyz; Path=/" gives "xyz".
                            sessionID = cookie.substring(start + 1, end);
                            // The cookie is cut down to its attributes, so the csrftoken check
                            // below only looks at this tail. The date starts two characters past
                            // the first comma (", " after the weekday) and runs up to the next
                            // ';' or the end.
                            cookie = cookie.substring(end+1);
                            start = cookie.indexOf(",") + 2;
                            end = cookie.indexOf(";", start);
                            // When no comma is found, start is -1 + 2 = 1, so this test fails and
                            // expDate stays null.
                            if (start > 1) expDate = end < 0 ? cookie.substring(start) : cookie.substring(start, end);
                        }
                        if (cookie.contains("csrftoken")) {
                            int start = cookie.indexOf("=");
                            int end = cookie.indexOf(";");
                            // Uses the same slicing as the session value. responseCsrfToken stays
                            // "" if no csrftoken cookie comes back.
                            responseCsrfToken = cookie.substring(start + 1, end);
                        }
                    }
                }
                // For an error status, getInputStream throws IOException, which leads to the
                // no-response dialog in the catch below.
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
                reader.close();

                // Success is judged only by a sessionid value of two or more characters. The
                // status code and the body are not consulted.
                if (sessionID.length() > 1) {
                    StatusVariable.username = username;
                    StatusVariable.logged = true;
                    SharedPreferences myPrefs = getSharedPreferences("MyPrefs", MODE_PRIVATE);
                    SharedPreferences.Editor ed = myPrefs.edit();
                    ed.putString("UserName", username);
                    ed.putString("SessionID", sessionID);
                    ed.putString("ExpDate", expDate);
                    ed.putString("CsrfToken", responseCsrfToken);
                    // commit writes synchronously, which this worker thread can afford, so the
                    // values are stored before the screen finishes and the broadcast goes out.
                    ed.commit();
                    LoginActivity.this.finish();
                    sendBroadcast(new Intent("MILab.Status.User"));

                } else {
                    // The dialog has to be built and shown on the UI thread, so it is posted there
                    // from the worker.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).create();
                            Log.i("MILab", "elsehereiselsepart");
                            dialog.setTitle("Alert");
                            dialog.setMessage("Username do not match with Password");
                            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Retry",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            dialog.show();
                        }
                    });
                }

            } catch (MalformedURLException e) {
                // A malformed address is only logged, and the user sees nothing.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // no answer, or an error status: the user is told, as for wrong credentials
                runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog dialog = new AlertDialog.Builder(LoginActivity.this).create();
                        dialog.setTitle("Alert");
                        dialog.setMessage("No response from server.\nPlease try again later! ");
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Retry",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        dialog.show();
                    }
                });
            }
            return 0;
        }
        /**
         * Only defers to the superclass, since the task never publishes progress.
         */
        @Override
        protected void onProgressUpdate(Integer...a){
            super.onProgressUpdate(a);
        }

        /**
         * Left empty because doInBackground already does everything, including finishing the
         * screen.
         */
        @Override
        protected void onPostExecute(Integer a){
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button button;

        setContentView(R.layout.activity_login);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme provides no action bar.
        if (actionBar!=null){
            actionBar.setDisplayHomeAsUpEnabled(true);
    }
        button = findViewById(R.id.trytologin);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click starts a new task on the shared thread pool, so repeated clicks can
                // run several logins at once instead of queueing on the serial executor.
                new runlogin().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        button = findViewById(R.id.trytoregister);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent register = new Intent(LoginActivity.this,RegisterActivity.class);
                LoginActivity.this.startActivity(register);
            }
        });
    }
}
