/*
 * Holds static state shared across the process: queues for upload status, status strings and
 * server commands, an error-code map, and flags for the service, uploads and login.
 */
package net.syvitor.milab;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

class StatusVariable {

    static Map<String, Integer> ErrorCode = new HashMap<>();

    static Queue<JSONObject> UploadStatus = new LinkedList<>();

    static Queue<String> StatusQueue = new LinkedList<>();

    static Queue<JSONObject> ServerCommand = new LinkedList<>();

    static int serviceRunning = 0;
    static String runningTaskID;

    static boolean uploadBusy;
    static boolean startStatusMonitor;

    /**
     * A session starts as "guest" and not logged in.
     */
    static String username = "guest";
    static boolean logged = false;
    static boolean checkUpdate = false;
    static boolean mainAtFront = false;
}
