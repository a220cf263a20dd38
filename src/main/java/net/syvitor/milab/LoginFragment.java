/*
 * Shows the login screen as a navigation fragment. The login button hands the typed credentials to
 * the runlogin task, which runs the same two-step CSRF exchange against the server's /ue_login/
 * path on a worker thread. On success, the response body is parsed as a list of task names that
 * refills TaskContent.MyITEMS, and the session details are saved in the host activity's MyPrefs. A
 * failed login shows a CustomizedDialog. Afterwards, onPostExecute refreshes the host's device
 * list, sends the status broadcast, shows the name in the bar and navigates back to the profile,
 * all through mActivity, which onAttach sets only for a MainActivity host.
 */
package net.syvitor.milab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class LoginFragment extends Fragment {
    /**
     * Holds the host only when it is a MainActivity, and is otherwise null. The task reaches the
     * preferences, the device info and the bar through it.
     */
    private MainActivity mActivity;
    private EditText usernameinl;
    private EditText passwordinl;
    /**
     * Kept so that click handlers and onPostExecute can find the NavController from the inflated
     * view.
     */
    private View root;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            mActivity = (MainActivity) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_login, container, false);
        usernameinl = root.findViewById(R.id.editText);
        passwordinl = root.findViewById(R.id.editText2);
        AppCompatButton button = root.findViewById(R.id.trytologin);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field text is read here on the UI thread and passed in, so the worker never
                // touches the views.
                new runlogin(usernameinl.getText().toString(), passwordinl.getText().toString())
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        button = root.findViewById(R.id.trytoregister);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigation.findNavController(root).navigate(R.id.user_register);
            }
        });
        return root;
    }

    private class runlogin extends AsyncTask<Void, Integer, Integer> {

        String loginUsername;
        String loginPassword;

        runlogin(String loginUsername, String loginPassword){
            this.loginUsername = loginUsername;
            this.loginPassword = loginPassword;
        }

        @Override
        protected Integer doInBackground(Void...arg0) {
            try {
                // The address is the base URL string resource with "/ue_login/" appended, and both
                // the GET and the POST go there.
                URL url = new URL(getResources().getText(R.string.strMILabBasicUrl) + "/ue_login/");
                // first request only fetches the CSRF cookie
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                Log.i("MILab","problem here +++++++++++++++++++++111111");
                Log.i("MILab",String.valueOf(urlConnection));
                Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                Log.i("MILab","problem here +++++++++++++++++++++222222222222");
                List<String> setCookieList = headerFields.get("Set-Cookie");
                String csrfToken = null;
                Log.e("login", headerFields.keySet().toString());
                if (setCookieList != null) {
                    for (String cookies : setCookieList) {
                        if (cookies.contains("csrftoken")) {
                            csrfToken = cookies.split(";")[0].split("=")[1];
                            break;
                        }
                    }
                }
                if (csrfToken == null) {
                    urlConnection.disconnect();
                    return 0;
                }
                Log.e("login", headerFields.keySet().toString());
                // setCookieList is non-null at this point, because a non-null token could only
                // have come from it.
                Log.e("login", String.valueOf(setCookieList.size()));
                Log.e("login", "csrftoken found");
                urlConnection.disconnect();
                urlConnection = (HttpURLConnection) url.openConnection();
                // Redirects are off so that the cookies read below belong to the login response
                // itself.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setUseCaches(false);
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Connection", "Keep-Alive");
                urlConnection.setRequestProperty("Cookie", "csrftoken=" + csrfToken);
                urlConnection.setRequestProperty("Cache-Control", "no-cache");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                wr.writeBytes("csrfmiddlewaretoken=");
                wr.write(csrfToken.getBytes());
                // The credentials are URL-encoded so they can't break the form fields. The token
                // is written unencoded.
                wr.writeBytes("&username=" + URLEncoder.encode(this.loginUsername, "UTF-8"));
                wr.writeBytes("&password=" + URLEncoder.encode(this.loginPassword, "UTF-8"));
                wr.writeBytes("&login=login");
                Log.i("MILab","CSRF token sent");
                wr.flush();
                wr.close();
                List<String> cookieHeaders = urlConnection.getHeaderFields().get("Set-Cookie");
                String sessionID = "";
                String expDate = null;   // none is stored for a cookie without a date
                // csrfToken is reused to hold the token returned by the login response. It stays
                // "" when none comes back.
                csrfToken = "";
                if (cookieHeaders != null) {
                    for (String cookie : cookieHeaders) {
                        Log.i("Milab", cookie.split("=")[0]);
                        if (cookie.contains("sessionid")) {
                            int start = cookie.indexOf("=");
                            int end = cookie.indexOf(";");
                            sessionID = cookie.substring(start + 1, end);
                            cookie = cookie.substring(end + 1);
                            start = cookie.indexOf(",") + 2;
                            end = cookie.indexOf(";", start);
                            // As in the GET step, a missing comma gives start = 1 and leaves
                            // expDate null.
                            if (start > 1) expDate = end < 0 ? cookie.substring(start) : cookie.substring(start, end);
                        }

                        if (cookie.contains("csrftoken")) {
                            int start = cookie.indexOf("=");
                            int end = cookie.indexOf(";");
                            csrfToken = cookie.substring(start + 1, end);
                        }
                    }
                }

                // For an error status, getInputStream throws IOException, which ends in the
                // no-response dialog.
                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line).append("\n");
                }
                reader.close();
                // On a login (a session cookie, as below) the list is cleared first, so an empty
                // body or a failed parse leaves no tasks from an earlier login; a failed login
                // keeps the current list.
                if (sessionID.length() > 1) TaskContent.MyITEMS.clear();
                if (sessionID.length() > 1 && result.length() > 0 ) {
                    Log.e("list", result.toString());
                    // Drops the first character and the last two, then splits on any comma,
                    // whitespace or '+', since the brackets form a character class. For example, a
                    // body "[a, b]" is held as "[a, b]\n", trims to "a, b" and yields the tokens
                    // "a", "" and "b".
                    String[] resList = result.substring(1, result.length() - 2).split("[,\\s+]");
                    for (String tn : resList) {
                        // Only tokens found in ITEM_NAME_MAP are added, and the rest are skipped.
                        TaskContent.TaskItem item = TaskContent.ITEM_NAME_MAP.get(tn);
                        if (item != null) {
                            TaskContent.MyITEMS.add(item);
                        }
                    }
                }
                // The sort runs on every response whose body was read, and it uses the items' own
                // ordering.
                Collections.sort(TaskContent.MyITEMS);

                // As in the activity, a sessionid value of at least two characters is the only
                // success test.
                if (sessionID.length() > 1) {
                    StatusVariable.username = this.loginUsername;
                    StatusVariable.logged = true;
                    SharedPreferences.Editor ed = mActivity.MyPrefs.edit();
                    ed.putString("UserName", this.loginUsername);
                    ed.putString("SessionID", sessionID);
                    ed.putString("ExpDate", expDate);
                    ed.putString("CsrfToken", csrfToken);
                    // apply saves to disk in the background, while readers of the same preferences
                    // see the new values at once.
                    ed.apply();

                } else {
                    // The dialog is shown directly from the worker thread through showIn, under
                    // the "login_alert" tag.
                    CustomizedDialog dialog = CustomizedDialog.newInstance(0, null,
                            "Username do not match with Password", null, "retry");
                    dialog.showIn(LoginFragment.this, "login_alert");
                }
            } catch (MalformedURLException e) {
                // The exception is only logged, and no dialog appears.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // Covers both no response at all and an error status raised by getInputStream.
                CustomizedDialog dialog = CustomizedDialog.newInstance(0, null,
                        "No response from server.\nPlease try again later! ", null, "close");
                dialog.showIn(LoginFragment.this, "login_alert");
            }
            // Every path returns 0, so onPostExecute relies on the shared login flag instead of
            // this value.
            return 0;
        }

        @Override
        protected void onProgressUpdate(Integer...a){
            super.onProgressUpdate(a);
        }

        @Override
        protected void onPostExecute(Integer a) {
            // Runs on the UI thread after doInBackground. It reads the shared
            // StatusVariable.logged flag, which doInBackground sets on success, and not the task's
            // result.
            if (StatusVariable.logged){
                // Refreshes the host's list first, then sends the broadcast and puts the user name
                // in the bar.
                mActivity.getDeviceInfo.updateMyList(false);
                mActivity.sendBroadcast(new Intent("MILab.Status.User"));
                mActivity.barUser.setText(StatusVariable.username);
                // Returns to the profile screen after the UI has been refreshed for the new user,
                // unless the user has left this screen.
                if (isAdded()) Navigation.findNavController(root).navigate(R.id.back_to_profile);
            }
        }
    }
}
