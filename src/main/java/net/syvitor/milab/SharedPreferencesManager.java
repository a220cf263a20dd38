/*
 * Mirrors the static task registry in TaskContent into a private preferences file and back. Each
 * task is stored under keys of the form id.field, and the string set AllTaskId lists which ids
 * make up the current list. updateLocalPreferences writes ITEMS out, and readLocalPreferences
 * rebuilds ITEMS, ITEM_MAP, ITEM_NAME_MAP and MyITEMS from the file. The version methods compare
 * each task's taskversion with a separate localtaskversion kept per task.
 */
package net.syvitor.milab;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

class SharedPreferencesManager {
    private SharedPreferences pref;
    /**
     * One editor is reused for the object's lifetime; each writing method ends with commit, which
     * stores its edits synchronously.
     */
    private SharedPreferences.Editor editor;
    private int PRIVATE_MODE = Context.MODE_PRIVATE;

    private static final String PREF_NAME = "milab_preferences";

    SharedPreferencesManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    //Update local preferences
    void updateLocalPreferences () {

        Set<String> AllTasks = new HashSet<>();

        for (TaskContent.TaskItem task:TaskContent.ITEMS){

            String taskindex = task.id;
            AllTasks.add(taskindex);

            //For new inserted task
            if (!pref.contains(taskindex + ".localtaskversion")) {
                editor.putString(taskindex + ".localtaskversion", "-1");
                editor.putString(taskindex + ".localpluginversion", "-1");
            }

            // Descriptive fields are overwritten on every run with the values now in ITEMS.
            editor.putString(taskindex + ".name", task.name);
            editor.putString(taskindex + ".description", task.description);
            editor.putString(taskindex + ".taskfilePath", task.taskfilePath);
            editor.putString(taskindex + ".taskversion", task.taskversion);
            editor.putString(taskindex + ".applicationid", task.applicationid);
            editor.putString(taskindex + ".pluginName", task.pluginName);
            editor.putString(taskindex + ".pluginfilePath", task.pluginfilePath);
            editor.putString(taskindex + ".pluginversion", task.pluginversion);

        }

        // AllTaskId is replaced by the ids now in ITEMS; keys of tasks no longer listed stay in
        // the file, but readLocalPreferences skips them.
        editor.putStringSet("AllTaskId",   AllTasks);
        editor.commit();
    }

    //Read local preferences
    void readLocalPreferences (){
        Log.i("MILab", "readLocalPreferences is called.");

        // Clearing first means that when AllTaskId is absent, all four collections end up empty
        // rather than holding stale items.
        TaskContent.ITEMS.clear();
        TaskContent.ITEM_MAP.clear();
        TaskContent.ITEM_NAME_MAP.clear();
        TaskContent.MyITEMS.clear();

        if(! pref.contains("AllTaskId")){
            Log.e("MILab:SharedPrefManager", "SharedPreferencesManager doesn't have AllTaskId");
            return;
        }

        Set<String> AllTaskIDs = pref.getStringSet("AllTaskId", null);

        for (String taskindex:AllTaskIDs){

            TaskContent.TaskItem currentItem = new TaskContent.TaskItem(taskindex,
                    pref.getString(taskindex+".name", null),
                    pref.getString(taskindex+".description", null),
                    pref.getString(taskindex+".taskfilePath", null),
                    pref.getString(taskindex+".taskversion", null),
                    pref.getString(taskindex+".applicationid", null),
                    pref.getString(taskindex+".pluginName", null),
                    pref.getString(taskindex+".pluginfilePath", null),
                    pref.getString(taskindex+".pluginversion", null),
                    pref.getBoolean(taskindex +".closed", false));

            TaskContent.ITEMS.add(currentItem);
            TaskContent.ITEM_MAP.put(currentItem.id, currentItem);
            TaskContent.ITEM_NAME_MAP.put(currentItem.name,currentItem);
            // The filter is case-insensitive, so a task named "Guest Demo" or "Field TEST" stays
            // out of MyITEMS while remaining in ITEMS.
            if(!currentItem.name.toLowerCase().contains("demo") && !currentItem.name.toLowerCase().contains("test") && !currentItem.name.toLowerCase().contains("guest"))
            {
                TaskContent.MyITEMS.add(currentItem);
            }
        }

        // The stored set has no defined order, so both lists are sorted by name with
        // TaskItem.compareTo.
        Collections.sort(TaskContent.ITEMS);
        Collections.sort(TaskContent.MyITEMS);

    }

    /**
     * Copies taskversion into the local slot, after which isLocalTaskLatest returns true until
     * taskversion rises.
     */
    public void updateTaskLocalVersion(String taskId){
        String taskversion = pref.getString(taskId + ".taskversion", null);
        editor.putString(taskId + ".localtaskversion", taskversion);
        editor.commit();
    }

    public boolean isLocalTaskLatest(String taskId) {
        // Both keys must hold integer strings; for taskversion "5" and local "-1" this returns
        // false, and for equal values it returns true.
        int currentver = Integer.parseInt(pref.getString(taskId + ".taskversion", null));
        int Localver = Integer.parseInt(pref.getString(taskId + ".localtaskversion", null));
        Log.i("MILab", "remote task v: " + currentver + ", local task v: " + Localver);
        return Localver >= currentver;
    }

    public String getTaskLocalVersion(String taskId) {
        return pref.getString(taskId + ".localtaskversion", null);
    }

}
