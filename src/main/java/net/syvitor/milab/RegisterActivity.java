/*
 * Registration screen. Two spinners offer fixed country and program choices, Register starts a
 * runregister task on the thread pool, and Cancel closes the activity. The task copies every field
 * on the UI thread in onPreExecute, then checks them in the background in a fixed order; at the
 * first failure it posts an alert to the UI thread and stops. When all checks pass, it reads a
 * CSRF token from the sign-up URL's cookies, posts the form with that token, and chooses one of
 * three alerts from the response text. Every outcome returns 0 and onPostExecute does nothing, so
 * all feedback reaches the user through runOnUiThread dialogs.
 */
package net.syvitor.milab;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        //Dropdown menu
        Spinner spinner = findViewById(R.id.registercountry);
        // The chosen string is sent unchanged as the country field.
        String[] cList=new String[]{"China","The United State"};
        // simple_spinner_dropdown_item serves both the closed spinner and its dropdown, since no
        // separate dropdown view resource is set.
        ArrayAdapter<String> adapter=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, cList);
        spinner.setAdapter(adapter);

        Spinner spinner2 = findViewById(R.id.registerprogram);
        // The chosen string is sent unchanged as the program field.
        String[] pList=new String[]{"Academy","Company","Personal","Other"};
        ArrayAdapter<String> adapter2=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, pList);
        spinner2.setAdapter(adapter2);
        Button button1 = findViewById(R.id.registerinre);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // executeOnExecutor runs the task on the shared thread pool instead of the default
                // serial executor, so it is not queued behind other AsyncTasks; each click creates
                // a new task object.
                new runregister().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        Button button2 = findViewById(R.id.cancelinre);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without sending anything; the entered values are discarded.
                finish();
            }
        });

    }

    public static boolean isEmailValid(String email) {
        String regExpn =
                "^[\\w.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";

        Pattern pattern = Pattern.compile(regExpn,
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);

        return matcher.matches();
    }

    private class runregister extends AsyncTask<Void, Integer, Integer> {
        /**
         * These fields hold copies of the form, filled in onPreExecute on the UI thread so that
         * doInBackground never touches the views.
         */
        String username;
        String password1;
        String password2;
        String firstname;
        String lastname;
        String email;
        String orgnization;
        String city;
        String country;
        String programm;
        @Override
        public void onPreExecute()
        {
            EditText inusername = findViewById(R.id.registerusername);
            EditText inpassword1 = findViewById(R.id.registerpassword1);
            EditText inpassword2= findViewById(R.id.registerpassword2);
            EditText infirstname= findViewById(R.id.registerfirstname);
            EditText inlastname= findViewById(R.id.registerlastname);
            EditText inemail= findViewById(R.id.registeremail);
            EditText inorganization= findViewById(R.id.registerorganization);
            EditText incity= findViewById(R.id.registercity);
            Spinner spinner = findViewById(R.id.registercountry);
            Spinner spinner2 = findViewById(R.id.registerprogram);
            username = inusername.getText().toString();
            password1 = inpassword1.getText().toString();
            password2 = inpassword2.getText().toString();
            firstname = infirstname.getText().toString();
            lastname = inlastname.getText().toString();
            email = inemail.getText().toString();
            orgnization = inorganization.getText().toString();
            city = incity.getText().toString();
            country = spinner.getSelectedItem().toString();
            programm = spinner2.getSelectedItem().toString();
    }
        @Override
        protected Integer doInBackground(Void... params) {
            if (username.equals("")){
                // Dialogs must be built on the UI thread, so each failure posts a Runnable and
                // returns at once without waiting for the dialog.
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        AlertDialog alertDialog;
                        alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                        alertDialog.setTitle("Alert");
                        alertDialog.setMessage("You must enter username!");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Retry",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                    }
                });
                return 0;
            }
            else if(password1.equals("") || password2.equals("")) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        AlertDialog alertDialog;
                        alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                        alertDialog.setTitle("Alert");
                        alertDialog.setMessage("You must enter password!");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Retry",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                });
                return 0;
            }
            else if(!password1.equals(password2)) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        AlertDialog alertDialog;
                        alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                        alertDialog.setTitle("Alert");
                        alertDialog.setMessage("Two password did not match!");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Retry",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                });
                return 0;

            }
            else if(email.equals("")) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        AlertDialog alertDialog;
                        alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                        alertDialog.setTitle("Alert");
                        alertDialog.setMessage("You must enter email!");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Retry",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                });
                return 0;
            }
            else if(isEmailValid(email)==false) {
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        AlertDialog alertDialog;
                        alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                        alertDialog.setTitle("Alert");
                        alertDialog.setMessage("Email formate must be youremail@domain.type" );
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Retry",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }
                });
                return 0;
            }

            else
            {
                URL url = null;
                try {
                    url = new URL("https://signup-server.example/signup/");
                    // The first connection is a plain GET used only to obtain cookies;
                    // getHeaderFields sends the request and waits for the response headers.
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    Log.i("MILab", "problem here +++++++++++++++++++++111111");
                    Log.i("MILab",String.valueOf(connection));
                    Map<String, List<String>> headerFields = connection.getHeaderFields();
                    Log.i("MILab", "problem here +++++++++++++++++++++222222222222");
                    // Looked up by the exact header name "Set-Cookie"; the result is null when the
                    // server sets no cookie.
                    List<String> cookiesHeader = headerFields.get("Set-Cookie");
                    // take the csrf token from the first cookie that carries one
                    String csrfToken = null;
                    if (cookiesHeader != null) {
                        for (String cookie : cookiesHeader) {
                            if(cookie.contains("csrftoken")){
                                // For a header such as "csrftoken=abc123; Path=/", splitting on
                                // ";" gives "csrftoken=abc123", and splitting that on "=" gives
                                // "abc123".
                                String[] csrf = cookie.split(";");
                                String[] csrf1 = csrf[0].split("=");
                                csrfToken = csrf1[1];
                                break;
                            }
                        }
                    }
                    // Without a token the attempt ends with no dialog posted, and the task returns
                    // 0.
                    if (csrfToken == null){
                        connection.disconnect();
                        return 0;
                    }
                    else {
                        connection.disconnect();
                        // A second connection to the same URL carries the POST, with the token
                        // sent both in the Cookie header and in the body as csrfmiddlewaretoken.
                        HttpURLConnection connection1 = (HttpURLConnection) url.openConnection();
                        connection1.setUseCaches(false);
                        connection1.setDoOutput(true);
                        connection1.setRequestMethod("POST");
                        connection1.setRequestProperty("Connection", "Keep-Alive");
                        connection1.setRequestProperty("Cookie", "csrftoken=" + csrfToken);
                        connection1.setRequestProperty("Cache-Control", "no-cache");
                        connection1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        // The body is form-encoded: every value except the token passes through
                        // URLEncoder with UTF-8, so "New York" is sent as "New+York", while the
                        // token is written as its raw bytes.
                        DataOutputStream outStream = new DataOutputStream(connection1.getOutputStream());
                        outStream.writeBytes("csrfmiddlewaretoken=");
                        outStream.write(csrfToken.getBytes());
                        outStream.writeBytes("&username=" + URLEncoder.encode(username, "UTF-8"));
                        outStream.writeBytes("&first_name=" + URLEncoder.encode(firstname, "UTF-8"));
                        outStream.writeBytes("&last_name=" + URLEncoder.encode(lastname, "UTF-8"));
                        outStream.writeBytes("&email=" + URLEncoder.encode(email, "UTF-8"));
                        outStream.writeBytes("&password1=" + URLEncoder.encode(password1, "UTF-8"));
                        outStream.writeBytes("&password2=" + URLEncoder.encode(password2, "UTF-8"));
                        outStream.writeBytes("&organization=" + URLEncoder.encode(orgnization, "UTF-8"));
                        outStream.writeBytes("&city=" + URLEncoder.encode(city, "UTF-8"));
                        outStream.writeBytes("&country=" + URLEncoder.encode(country, "UTF-8"));
                        outStream.writeBytes("&program=" + URLEncoder.encode(programm, "UTF-8"));
                        Log.i("MILab","CSRF token received");
                        outStream.flush();
                        // Closing the stream ends the request body; getResponseCode then waits for
                        // the reply.
                        outStream.close(); // Ends writing info to Request body
                        Log.i("MILab","Check response code"+ connection1.getResponseCode());
                        // getInputStream throws an IOException for an error status such as 400 or
                        // 500; that lands in the IOException handler below and shows the generic
                        // alert.
                        BufferedInputStream in1 = new BufferedInputStream(connection1.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in1));
                        StringBuilder sResponse = new StringBuilder();
                        String inputline = "";
                        // Each line is joined back with "\n", so the substring checks below see
                        // the whole page text.
                        while ((inputline = reader.readLine()) != null) {
                            sResponse.append(inputline).append("\n");
                        }
                        Log.i("MILab", "problem here +++++++++++++++++++++333333333333");
                        reader.close();
                        String response = sResponse.toString();
                        Log.i("MILab",response);
                        // The checks run in order and the first match decides: the
                        // duplicate-username text is tested before "confirm", so a page holding
                        // both is treated as a duplicate.
                        if (response.contains("A user with that username already exists")){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog alertDialog;
                                    alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                                    Log.i("MILab", "elsehereiselsepart");
                                    alertDialog.setTitle("Alert");
                                    alertDialog.setMessage("Username already exists, Please try other username!");
                                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Retry",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    alertDialog.show();

                                }
                            });
                            return 0;
                        }
                        else if (response.contains("confirm")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog alertDialog;
                                    alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                                    alertDialog.setTitle("");
                                    alertDialog.setMessage("Success! Please login by the username and password.");
                                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    // Only the success dialog finishes the activity
                                                    // after OK; every other alert leaves the form filled
                                                    // for another try.
                                                    finish();
                                                }
                                            });
                                    alertDialog.show();

                                }
                            });
                            return 0;

                        }
                        else{

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AlertDialog alertDialog;
                                    alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                                    Log.i("MILab", "elsehereiselsepart");
                                    alertDialog.setTitle("Alert");
                                    alertDialog.setMessage("Something wrong! Please try again!");
                                    alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Retry",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                    alertDialog.show();

                                }
                            });
                            return 0;
                        }
                    }

                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // no answer, or an error status: tell the user as for any other failure
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alertDialog = new AlertDialog.Builder(RegisterActivity.this).create();
                            alertDialog.setTitle("Alert");
                            alertDialog.setMessage("Something wrong! Please try again!");
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Retry",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }
                    });
                }
            }
            // Reached only after a caught exception; every other path has already returned 0.
            return 0;
        }

        /**
         * Never triggered, because doInBackground does not call publishProgress.
         */
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
        @Override
        protected void onPostExecute(Integer result) {

        }
    }
}
