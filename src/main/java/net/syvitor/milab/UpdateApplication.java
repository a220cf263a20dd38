/*
 * Checks a server listing for a newer build of this app and, once the user agrees, downloads and
 * installs it. checkUpdate starts fetchApkJson on the thread pool. It reads the "Apks" array from
 * the base URL plus "/allapksjson" and keeps the version code, full file URL and description of
 * the entry named "MILab" in fields. onPostExecute compares that version code with the local one
 * read in the constructor; if the server's is higher, a yes/no dialog appears. Choosing yes starts
 * downloadAndInstall with the stored URL, which writes temp.apk, checks its package name and
 * signers against the installed app, and opens the system installer.
 */
package net.syvitor.milab;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

class UpdateApplication {
    private static final String TAG = "MILab";
    private final Activity thisActivity;
    private final Context thisContext;
    private fetchApkJson fetchApk;
    private int iLocalVersionCode;
    private int iRemoteVersionCode;
    private String strRemoteApkFilePath;
    private String strRemoteApkDescription;
    private NotificationManager manager;
    /**
     * The same id is used to post and to cancel, so hideProgressNotification removes exactly the
     * download notification.
     */
    private final int iNotificationId = 219;
    private final String notification_channel_id = "milab_channel_update";

    private AlertDialog dialog;


    public UpdateApplication(Activity mActivity) {

        thisActivity = mActivity;
        thisContext = thisActivity.getApplicationContext();

        // Access to the system notification manager, to send notifications about downloading the APK.
        manager = (NotificationManager) thisContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the channel id.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(notification_channel_id,"MILab Package Update Notifications",NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Notify when MI-Lab is trying to update package");
            notificationChannel.enableVibration(false);

            manager.createNotificationChannel(notificationChannel);
        }

        // For local version code
        PackageInfo pInfo = null;
        try {
            pInfo = thisContext.getPackageManager().getPackageInfo(thisContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        iLocalVersionCode = pInfo.versionCode;

    }

    void checkUpdate() {
        fetchApk = new fetchApkJson();
        fetchApk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void cancelCheckUpdate() {
        // cancel(true) interrupts the worker and makes AsyncTask skip onPostExecute, so no dialog
        // appears. checkUpdate must have run first, because fetchApk is only assigned there.
        fetchApk.cancel(true);
    }

    private void showProgressNotification() {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(thisContext, notification_channel_id);
        builder.setContentTitle("Downloading")
                .setContentText("Downloading the latest MILab APK")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setProgress(0, 0, true);
        manager.notify(iNotificationId, builder.build());
    }

    private void hideProgressNotification(NotificationManager manager) {
        manager.cancel(iNotificationId);
    }

    /**
     * Accepts the archive only if it parses, carries at least one signature, has this app's
     * package name, and has the same signer set as the installed package.
     */
    private boolean matchesInstalledPackage(File apkFile) {
        PackageManager pm = thisContext.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !thisContext.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(thisContext.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            // Comparing as sets ignores order, but any signer missing from either side makes the
            // result false.
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private class fetchApkJson extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected Integer doInBackground(Void... voids) {

            try {

                Log.i(TAG, "fetchApkJson is called.");
                // The base address comes from a string resource, and the endpoint path is appended
                // to it.
                URL url = new URL(thisActivity.getResources().getText(R.string.strMILabBasicUrl)
                        + "/allapksjson");
                Log.i(TAG, url.toString());

                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                InputStreamReader inputStreamReader = new InputStreamReader((InputStream) connection.getContent());
                JsonParser parser = new JsonParser();

                // The response is expected to be an object holding an "Apks" array. Any read or
                // parse failure ends in the catch-all below, leaving the fields unchanged. From
                // their start values (code 0), no dialog follows.
                JsonArray jsonArray = parser.parse(inputStreamReader).getAsJsonObject().getAsJsonArray("Apks");
                Log.i(TAG, jsonArray.toString());

                for (int i = 0; i < jsonArray.size(); i++) {

                    JsonObject thisJson = jsonArray.get(i).getAsJsonObject();

                    // The loop does not stop at a match, so if several entries are named "MILab",
                    // the last one's values are kept.
                    if (thisJson.get("name").getAsString().equals("MILab")) {
                        iRemoteVersionCode = thisJson.get("versioncode").getAsInt();
                        // filePath is appended to the base URL with no separator added.
                        strRemoteApkFilePath = thisActivity.getResources().getText(R.string.strMILabBasicUrl) + thisJson.get("filePath").getAsString();
                        if (thisJson.has("description")) {
                            strRemoteApkDescription = thisJson.get("description").getAsString();
                        } else {
                            strRemoteApkDescription = "No description";
                        }
                    }

                }
                inputStreamReader.close();
                connection.disconnect();

            } catch (Exception e) {
                e.printStackTrace();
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

            // For example, a local code of 12 and a remote code of 13 show the dialog, while 13
            // and 13 show nothing.
            if (iLocalVersionCode < iRemoteVersionCode) {

                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                View popupView = thisActivity.getLayoutInflater().inflate(R.layout.milab_dialog, null);
                ((TextView) popupView.findViewById(R.id.dialog_title)).setText("New version found");
                ((TextView) popupView.findViewById(R.id.dialog_text)).setText("Do you want to download and install the latest version?");

                AppCompatButton cancelBtn = popupView.findViewById(R.id.dialog_close);
                cancelBtn.setText("no");
                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // dialog is assigned below, before show, so it is set by the time either
                        // button can be clicked.
                        dialog.dismiss();
                    }
                });

                AppCompatButton okBtn = popupView.findViewById(R.id.dialog_action);
                okBtn.setText("yes");
                okBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        downloadAndInstall asyncTask = new downloadAndInstall();
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strRemoteApkFilePath);

                       }
                });

                builder.setView(popupView);
                dialog = builder.create();
                dialog.show();

                // The flag is set whenever a newer version was offered, whatever the user answers.
                StatusVariable.checkUpdate = true;

            }

        }
    }

    class downloadAndInstall extends AsyncTask<String, Integer, String> {

        File outputFile;

        @Override
        protected String doInBackground(String... sUrl) {
            try {
                URL url = new URL(sUrl[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.connect();

                File apkDirectory;
                // From API 24 the file goes to app-private storage and is shared through
                // FileProvider; older versions use external storage and a plain file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    apkDirectory = new File(thisActivity.getFilesDir(), "MILab");
                } else {
                    apkDirectory = new File(Environment.getExternalStorageDirectory(), "MILab");
                }
                // mkdirs also returns false when the directory already exists, so this is only
                // logged. A real failure shows up as FileNotFoundException when the file is
                // opened.
                if (!apkDirectory.mkdirs()) {
                    Log.i(TAG, apkDirectory.toString() + " already exists or create failed.");
                }

                showProgressNotification();

                outputFile = new File(apkDirectory, "temp.apk");
                Log.i(TAG, "outputFile: " + outputFile.toString());

                // Any temp.apk left from an earlier download is removed first, so the new bytes
                // never mix with old ones.
                if (outputFile.exists()) {
                    outputFile.delete();
                }

                FileOutputStream output = new FileOutputStream(outputFile);

                InputStream inputStream = connection.getInputStream();
                byte[] buffer = new byte[1024];
                int bufferLength = 0; //used to store a temporary size of the buffer
                // read returns -1 at end of stream, and only the bytes it actually filled are
                // written. A 3000-byte body arrives as 1024, 1024 and 952.
                while ((bufferLength = inputStream.read(buffer)) != -1) {
                        output.write(buffer, 0, bufferLength);
                }

                output.flush();
                output.close();
                inputStream.close();

                // The notification is cleared here on success, and in each catch block on failure.
                hideProgressNotification(manager);

                // The check runs before any install intent is built; a mismatching file is deleted
                // and nothing is launched.
                if (!matchesInstalledPackage(outputFile)) {
                    Log.e(TAG, "Downloaded APK does not match the installed package and its signature.");
                    outputFile.delete();
                    return null;
                }

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    // The authority string must match the FileProvider declared for this app, or
                    // getUriForFile throws.
                    Uri outputFileUri = FileProvider.getUriForFile(
                            thisActivity.getApplicationContext(),
                            "net.syvitor.milab.provider", outputFile);

                    Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    install.setData(outputFileUri);
                    // NEW_TASK is required when starting an activity from the application context.
                    // The read grant lets the installer open the content URI.
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    thisActivity.getApplicationContext().startActivity(install);

                } else {

                    Uri outputFileUri = Uri.fromFile(outputFile);
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(outputFileUri, "application/vnd.android.package-archive");
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    thisActivity.getApplicationContext().startActivity(install);

                }

            } catch (FileNotFoundException fileNotFoundException) {
                // HttpURLConnection raises FileNotFoundException from getInputStream on a 404
                // response, and FileOutputStream raises it when the file cannot be created.
                Log.e(TAG, "FileNotFoundException! " + fileNotFoundException);
                hideProgressNotification(manager);
            } catch (Exception e) {
                Log.e(TAG, "Exception " + e);
                hideProgressNotification(manager);
            }
            // Every path returns null, and onPostExecute ignores the result.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

}
