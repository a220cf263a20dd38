/*
 * Keeps the app's task registry in static collections: the full list, a list without demo, test
 * and guest tasks, lookups by id and by name, and a set of installed ids. SharedPreferencesManager
 * fills the lists and maps, and the two helpers search them by task name.
 */
package net.syvitor.milab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class TaskContent {

    /**
     * Linear scan of ITEMS for an exact, case-sensitive name; returns the first match's id, or
     * null when none matches.
     */
    static String getTaskID(String taskname){

        for (TaskContent.TaskItem task: ITEMS){
            if(task.name.equals(taskname))
                return task.id;
        }

        return null;

    }


    /**
     * Matches names ignoring case and returns the position in the given list, or -1. TaskItem does
     * not override equals, so indexOf finds that same object. For ["Alpha", "beta"] and "BETA" it
     * returns 1.
     */
    static int itemInList(String item, List<TaskItem> list) {

        for (TaskItem task: list) {

            if(task.name.equalsIgnoreCase(item))
                return list.indexOf(task);

        }

        return -1;
    }

    // task list will hold all tasks showed under all task panel
    public static List<TaskItem> ITEMS = new ArrayList<>();

    //task map will connect the task id and task info
    public static Map<String, TaskItem> ITEM_MAP = new HashMap<>();

    /**
     * Keyed by name, so of two tasks with the same name only the later one is kept here, while
     * both stay in ITEMS.
     */
    public static Map<String, TaskItem> ITEM_NAME_MAP = new HashMap<>();

    // my task list holds the tasks that are not demo, test or guest tasks
    public static List<TaskItem> MyITEMS = new ArrayList<>();

    // installed task list will hold all tasks currently installed
    static Set<String> InstalledTask = new HashSet<>();

    public static class TaskItem implements Comparable<TaskItem>{
        public final String id;
        public final String name;
        public final String description;
        public final String taskversion;
        public final String pluginversion;
        public final String applicationid;
        public final Boolean closed;
        public final String taskfilePath;
        public final String pluginName;
        public final String pluginfilePath;

        public TaskItem(String id, String name, String description,
                        String taskfilePath, String taskversion, String applicationid,
                        String pluginName, String pluginfilePath, String pluginversion,
                        Boolean closed) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.taskfilePath = taskfilePath;
            this.taskversion = taskversion;
            this.applicationid = applicationid;
            this.pluginName = pluginName;
            this.pluginfilePath = pluginfilePath;
            this.pluginversion = pluginversion;
            this.closed = closed;
        }
        @Override
        public String toString() {
            return name + ": " + description;
        }

        @Override
        public int compareTo(TaskItem o) {
            // Orders by name alone with String.compareTo, which is case-sensitive: "Zeta" sorts
            // before "alpha" because upper-case letters have lower codes.
            return name.compareTo(o.name);
        }
    }

}
