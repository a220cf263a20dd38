/*
 * Shows a sign-up form with two fixed choice lists and sends it to a registration server. The
 * register button starts a runregister task. Its onPreExecute copies every field on the UI thread.
 * Its doInBackground checks the input, opens one connection only to read the csrftoken cookie,
 * then opens a second one to POST the form with that token, and picks a dialog from the reply
 * text. The task yields 1 only when the reply reports success, and onPostExecute then moves to the
 * login screen; every other outcome leaves the form in place.
 */
package net.syvitor.milab;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterFragment extends Fragment {
    /**
     * Kept as a field so the click listeners and the runregister task, which run after
     * onCreateView returns, can look up views and the NavController from it.
     */
    private View root;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        root = inflater.inflate(R.layout.fragment_register, container, false);


        Spinner countrySpinner = root.findViewById(R.id.registercountry);
        // The selected label itself, not its position, is what the task sends as the country
        // field.
        String[] counties = {"China", "The United State"};

        // Spinner adapter
        ArrayAdapter<String> countryDataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, counties);
        countrySpinner.setAdapter(countryDataAdapter);

        Spinner programSpinner = root.findViewById(R.id.registerprogram);
        // As with countries, the chosen label is posted verbatim as the program field.
        String[] programs = {"Academy", "Company", "Personal", "Other"};

        // Spinner adapter
        ArrayAdapter<String> programDataAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, programs);
        programSpinner.setAdapter(programDataAdapter);

        // start the registration
        AppCompatButton bt_register = root.findViewById(R.id.registerinre);
        bt_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task object is made per click, since an AsyncTask runs only once;
                // THREAD_POOL_EXECUTOR lets tasks from repeated clicks run side by side instead of
                // queuing on the default serial executor.
                new runregister().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        AppCompatButton bt_cancel = root.findViewById(R.id.cancelinre);
        bt_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves the form for the profile panel, using the NavController found from
                // root.
                NavController navController = Navigation.findNavController(root);
                navController.navigate(R.id.panel_profile);
            }
        });

        return root;
    }

    private static boolean isEmailValid(String email) {
        boolean isValid = false;
        String expression = "^[\\w.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(email);
        if (matcher.matches()) {
            isValid = true;
        }
        return isValid;
    }


    /**
     * Holds a snapshot of the form taken in onPreExecute, which doInBackground then reads off the
     * UI thread. It returns 1 when the server confirms the account and 0 for every other outcome,
     * including missing input, a failed request and a missing token.
     */
    private class runregister extends AsyncTask<Void, Integer, Integer> {
        CustomizedDialog dialog;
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

        //Before running code in separate thread
        @Override
        public void onPreExecute() {
            // Get user name, password and profile information
            EditText textusername = root.findViewById(R.id.registerusername);
            EditText textpassword1 = root.findViewById(R.id.registerpassword1);
            EditText textpassword2 = root.findViewById(R.id.registerpassword2);
            EditText textfirstname = root.findViewById(R.id.registerfirstname);
            EditText textlastname = root.findViewById(R.id.registerlastname);
            EditText textemail = root.findViewById(R.id.registeremail);
            EditText textorganization = root.findViewById(R.id.registerorganization);
            EditText textcity = root.findViewById(R.id.registercity);
            Spinner spcountry = root.findViewById(R.id.registercountry);
            Spinner spprogram = root.findViewById(R.id.registerprogram);

            username = textusername.getText().toString();
            password1 = textpassword1.getText().toString();
            password2 = textpassword2.getText().toString();
            firstname = textfirstname.getText().toString();
            lastname = textlastname.getText().toString();
            email = textemail.getText().toString();
            orgnization = textorganization.getText().toString();
            city = textcity.getText().toString();
            // getSelectedItem gives the adapter's string for the chosen row, so this is a label
            // from the array built in onCreateView.
            country = spcountry.getSelectedItem().toString();
            programm = spprogram.getSelectedItem().toString();
        }

        //The code to be executed in a background thread.
        @Override
        protected Integer doInBackground(Void... params) {
            // Checks run in a fixed order and only the first failure is reported: required fields,
            // then matching passwords, then email format. Name, organization and city may be empty
            // and are then sent as empty values.
            if (username.equals("") || password1.equals("") || password2.equals("") || email.equals("")) {
                dialog = CustomizedDialog.newInstance(0, null, "Please fill in the REQUIRED information", null, "retry");
                dialog.showIn(RegisterFragment.this, "register_alert");
            } else {
                // check if two passwords match
                if (!password1.equals(password2)) {
                    dialog = CustomizedDialog.newInstance(0, null, "Two passwords did not match", null, "retry");
                    dialog.showIn(RegisterFragment.this, "register_alert");
                } else if (!isEmailValid(email)) {
                    dialog = CustomizedDialog.newInstance(0, null, "Email format must be youremail@domain.type", null, "retry");
                    dialog.showIn(RegisterFragment.this, "register_alert");
                } else {
                    try {
                        // send query to server
                        URL url = new URL("https://register.example/signup/");


                        // This first connection exists only to obtain the token: getHeaderFields
                        // sends a plain GET and waits for the reply headers.
                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        Log.i("MILab", "problem here +++++++++++++++++++++111111");
                        Log.i("MILab", String.valueOf(urlConnection));
                        Map<String, List<String>> headers = urlConnection.getHeaderFields();

                        Log.i("MILab", "problem here +++++++++++++++++++++222222222222");

                        List<String> cookiesHeader = headers.get("Set-Cookie");

                        String csrftoken = null;
                        if (cookiesHeader != null) {
                            for (String cookie : cookiesHeader) {
                                if (cookie.contains("csrftoken")) {
                                    // Takes the value of the first cookie whose text mentions
                                    // csrftoken. For "csrftoken=abc123; Path=/", splitting on ';'
                                    // gives "csrftoken=abc123", and splitting that on '=' gives
                                    // "abc123".
                                    csrftoken = cookie.split(";")[0].split("=")[1];
                                    break;
                                }
                            }
                        }

                        // Without a token no POST is attempted and 0 is returned without any
                        // dialog, so the form simply stays as it was.
                        if (csrftoken == null) {
                            urlConnection.disconnect();
                            return 0;
                        }
                        urlConnection.disconnect();

                        // A fresh connection is needed because the first one has already sent its
                        // request, so its method and body can no longer be set; setDoOutput(true)
                        // allows a request body.
                        urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setUseCaches(false);
                        urlConnection.setDoOutput(true);


                        /*
                          optional request header fields
                         */

                        urlConnection.setRequestMethod("POST");
                        urlConnection.setRequestProperty("Connection", "Keep-Alive");
                        // The same token travels twice, here as a cookie and below as the
                        // csrfmiddlewaretoken form field.
                        urlConnection.setRequestProperty("Cookie", "csrftoken=" + csrftoken);
                        urlConnection.setRequestProperty("Cache-Control", "no-cache");
                        urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                        /*
                          write data
                         */

                        DataOutputStream dataOutputStream = new DataOutputStream(
                                urlConnection.getOutputStream());

                        dataOutputStream.writeBytes("csrfmiddlewaretoken=");
                        dataOutputStream.write(csrftoken.getBytes());
                        // Each later field starts with '&' and is form-encoded as UTF-8, so a
                        // space becomes '+' and any '&' or '=' typed by the user stays inside its
                        // value; the body reads csrfmiddlewaretoken=T&username=...&program=...
                        dataOutputStream.writeBytes("&username=" + URLEncoder.encode(username, "UTF-8"));
                        dataOutputStream.writeBytes("&first_name=" + URLEncoder.encode(firstname, "UTF-8"));
                        dataOutputStream.writeBytes("&last_name=" + URLEncoder.encode(lastname, "UTF-8"));
                        dataOutputStream.writeBytes("&email=" + URLEncoder.encode(email, "UTF-8"));
                        dataOutputStream.writeBytes("&password1=" + URLEncoder.encode(password1, "UTF-8"));
                        dataOutputStream.writeBytes("&password2=" + URLEncoder.encode(password2, "UTF-8"));
                        dataOutputStream.writeBytes("&organization=" + URLEncoder.encode(orgnization, "UTF-8"));
                        dataOutputStream.writeBytes("&city=" + URLEncoder.encode(city, "UTF-8"));
                        dataOutputStream.writeBytes("&country=" + URLEncoder.encode(country, "UTF-8"));
                        dataOutputStream.writeBytes("&program=" + URLEncoder.encode(programm, "UTF-8"));
                        Log.i("MILab", "CSRF token sent");
                        // Closing the stream ends the body; getResponseCode then completes the
                        // request and reads the status.
                        dataOutputStream.flush();
                        dataOutputStream.close();

                        /*
                          get response data
                         */

                        int responseCode = urlConnection.getResponseCode();
                        //logging information
                        Log.i("MILab", "Check response code" + responseCode);
                        // For status codes of 400 and above getInputStream throws IOException, so
                        // those responses end in the catch, which shows the retry dialog.
                        InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

                        String line;
                        StringBuilder strResponse = new StringBuilder();
                        // Joins the reply line by line with newlines so the text checks below can
                        // search the whole page.
                        while ((line = reader.readLine()) != null) {
                            strResponse.append(line).append("\n");
                        }
                        Log.i("MILab", "problem here +++++++++++++++++++++333333333333");

                        reader.close();


                        String resdata;
                        resdata = strResponse.toString();
                        Log.i("MILab", resdata);
                        // The outcome is taken from text in the reply, not from the status code.
                        // The username-taken message is checked before "confirm", so a page
                        // holding both is treated as a clash, and a page with neither shows the
                        // generic retry dialog.
                        if (resdata.contains("A user with that username already exists")) { // username taken
                            dialog = CustomizedDialog.newInstance(0, null, "Username already exists, Please try other username!", null, "retry");
                            dialog.showIn(RegisterFragment.this, "register_alert");
                        } else if (resdata.contains("confirm")) { // registration success
                            dialog = CustomizedDialog.newInstance(1, "Success", "Please login by the username and password.", null, "ok");
                            dialog.showIn(RegisterFragment.this, "notification");
                            return 1;
                        } else {
                            dialog = CustomizedDialog.newInstance(0, null, "Something wrong! Please try again!", null, "retry");
                            dialog.showIn(RegisterFragment.this, "register_alert");
                        }
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                        dialog = CustomizedDialog.newInstance(0, null, "Something wrong! Please try again!", null, "retry");
                        dialog.showIn(RegisterFragment.this, "register_alert");
                    }
                }
            }

            // Reached by every path except confirmed success, so onPostExecute does not navigate.
            return 0;
        }

        //Update the progress
        @Override
        protected void onProgressUpdate(Integer... values) {
            // doInBackground never calls publishProgress, so nothing arrives here beyond the base
            // class call.
            super.onProgressUpdate(values);

        }

        //after executing the code in the thread
        @Override
        protected void onPostExecute(Integer result) {
            // The result is unboxed here. Every outcome other than success stays on this screen, and
            // a screen the user has left navigates nowhere.
            if (result == 1 && isAdded()) {
                NavController navController = Navigation.findNavController(root);
                // Leaves the form for the login screen so the user can sign in with the new
                // account.
                navController.navigate(R.id.back_to_login);
            }
        }

    }

}
