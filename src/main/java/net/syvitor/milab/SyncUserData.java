/*
 * Runs as a WorkManager job that sends a user's task list to the server. It first opens a
 * connection to the update_tasklist address only to read the csrftoken cookie, then opens a second
 * connection and POSTs the token, the user name and the list taken from the job's input data. The
 * reply body is read but not inspected, and the returned result decides whether WorkManager
 * repeats the job.
 */
package net.syvitor.milab;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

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

public class SyncUserData extends Worker {
    public SyncUserData(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        String csrftoken;

        try {
            // The endpoint is the strMILabBasicUrl string resource followed by /update_tasklist/.
            URL url = new URL(getApplicationContext().getText(R.string.strMILabBasicUrl) + "/update_tasklist/");

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Reading the headers sends a GET; only its Set-Cookie values are used.
            Map<String, List<String>> headers = urlConnection.getHeaderFields();

            List<String> cookiesHeader = headers.get("Set-Cookie");

            csrftoken = null;
            if (cookiesHeader != null) {
                for (String cookie : cookiesHeader) {
                    if (cookie.contains("csrftoken")) {
                        // Same parsing as in registration: "csrftoken=abc123; Path=/" yields
                        // "abc123".
                        csrftoken = cookie.split(";")[0].split("=")[1];
                        break;
                    }
                }
            }


            urlConnection.disconnect();
            if (csrftoken == null) {
                // Failure, unlike retry, tells WorkManager not to run this job again.
                return Result.failure();
            }

            urlConnection = (HttpURLConnection) url.openConnection();
            // A redirect reply to the POST is not followed; its status is below 400, so its body
            // is read like a normal reply and the job counts as a success.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);


            /*
              optional request header fields
             */

            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("Cookie", "csrftoken=" + csrftoken);
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            /*
              write data
             */

            Log.e("update", getInputData().getString("list"));
            DataOutputStream dataOutputStream = new DataOutputStream(
                    urlConnection.getOutputStream());

            dataOutputStream.writeBytes("csrfmiddlewaretoken=");
            dataOutputStream.write(csrftoken.getBytes());
            // These values are URL-encoded as UTF-8, so a "&" or "=" inside them stays in its field.
            dataOutputStream.writeBytes("&username=" + URLEncoder.encode(getInputData().getString("user"), "UTF-8"));
            // Input keys "user" and "list" must both be set, since URLEncoder.encode rejects null.
            dataOutputStream.writeBytes("&userlist=" + URLEncoder.encode(getInputData().getString("list"), "UTF-8"));

            dataOutputStream.flush();
            dataOutputStream.close();

            /*
              get response data
             */

            InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            StringBuilder strResponse = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                strResponse.append(line).append("\n");
            }
            // The response text is collected but never examined, so any reply that opens without
            // an exception counts as success.
            reader.close();
            urlConnection.disconnect();

        } catch (MalformedURLException e) {
            // A malformed base URL is only logged and falls through to success, so the job is not
            // repeated.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            // no answer, or an error status: WorkManager runs the upload again later
            return Result.retry();
        }

        // Only a missing token produces failure.
        return Result.success();
    }
}
