package net.syvitor.milab;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Writes error-level logcat output to MI-LAB/StatusLogcat on external storage, one file per
 * instance, and prunes old files.
 */
class WriteLogcat {

    private File[] logFile; // get all files

    private Process statusLog = null;

    private File appDirectory = new File(Environment.getExternalStorageDirectory() + "/MI-LAB");
    private File logDirectory = new File(appDirectory + "/StatusLogcat/");

    private File logFileE;

    WriteLogcat() {

        String fileNameFormat = "yyyyMMdd-HHmm";
        String timestamp = new SimpleDateFormat(
                fileNameFormat, Locale.getDefault()).format(
                Calendar.getInstance().getTime()
        );

        TimeZone tz = TimeZone.getDefault();
        // Uses the raw offset in whole hours, without daylight saving. -18000000 ms gives
        // "_UTC-5.txt"; +19800000 ms (5:30) truncates to "_UTC5.txt".
        String tzOffset = "_UTC" + TimeUnit.HOURS.convert(tz.getRawOffset(), TimeUnit.MILLISECONDS) + ".txt";

        logFileE = new File(logDirectory, timestamp + tzOffset);

    }


    void execute() {

        // mkdir creates one level only, so the parent is made first.
        if (!appDirectory.exists()) {
            appDirectory.mkdir();
        }

        if (!logDirectory.exists()) {
            logDirectory.mkdir();
        }

        // Delete the logs older than 3 days
        deleteStatusLog(3);

        try {

            // Write error-level logcat output to the log file
            statusLog = Runtime.getRuntime().exec("logcat *:E -f " + logFileE);


        } catch (IOException e) {
            e.printStackTrace();
        }

    }



    void stop() {

        if (statusLog != null) {
            statusLog.destroy();
            statusLog = null;
        }

    }


    private void deleteStatusLog(int age) {

        long dateDifference;
        long date = new Date().getTime();

        logFile = logDirectory.listFiles();
        if (logFile == null || logFile.length == 0) return;
        for (File file : logFile) {
            dateDifference = date - file.lastModified();
            // Days are truncated. With age 3, a file 3.9 days old counts as 3 and is kept; it is
            // deleted from 4 full days on.
            if (TimeUnit.MILLISECONDS.toDays(dateDifference) > age) {
                file.delete();
            }
        }

    }

    void clearStorage() {

        // Age 0 removes only log files at least one full day old. Deleting a non-empty directory
        // such as StatusLogcat fails.
        deleteStatusLog(0);

        logFile = appDirectory.listFiles();

        if (logFile == null || logFile.length == 0) return;

        for (File f: logFile) {
            f.delete();
        }

    }

    /**
     * size is a limit in MB and must parse as a long. Sizes are summed over MI-LAB's top-level
     * entries plus the log files. At or above the limit, storage is cleared once and measured again.
     */
    String checkDirectorySize(String size) {

        long totalSize = 0;
        logFile = appDirectory.listFiles();

        if (appDirectory.exists() && logFile != null && logFile.length != 0) {
            for (File file : logFile) {
                totalSize += file.length();
            }

        }

        logFile = logDirectory.listFiles();

        if (logDirectory.exists() && logFile != null && logFile.length != 0) {

            for (File file : logFile) {
                totalSize += file.length();
            }

        }

        // Integer division: 1.9 MB reports as "1".
        long sizeInMB = (totalSize/(1024 * 1024));

        if (sizeInMB >= Long.valueOf(size)) {

            // Clear
            clearStorage();

            // measured with no limit, as what clearing cannot remove may still reach this one
            return checkDirectorySize(String.valueOf(Long.MAX_VALUE));

        } else {
            return Long.toString(sizeInMB);
        }

    }


}
