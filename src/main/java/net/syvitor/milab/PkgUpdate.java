/*
 * Listens for package-install broadcasts. When the installed package belongs to a known task, it
 * refreshes that task's stored local version and marks the task as installed. The task is looked
 * up first in TaskContent.ITEMS and then in MyITEMS. Installed names are tracked in
 * TaskContent.InstalledTask, so the "MILab.Status.Package" broadcast goes out only the first time
 * a task name is added.
 */
package net.syvitor.milab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PkgUpdate extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            // getting pkg name of installed or reinstalled package
            String packageName = intent.getData().toString().split(":")[1];
            Log.i("MILab", "Package " + packageName + " is updated.");
            String mID = null;
            String mName = null;
            // check if the package is a task in the full task list
            for (TaskContent.TaskItem item: TaskContent.ITEMS) {
                if (item.applicationid.equals(packageName)) {
                    mID = item.id;
                    mName = item.name;
                    break;
                }
            }
            // check if the package is a task in Mylist
            for (TaskContent.TaskItem item: TaskContent.MyITEMS) {
                if (item.applicationid.equals(packageName)) {
                    mID = item.id;
                    mName = item.name;
                    break;
                }
            }
            // if the task package is reinstalled or updated
            // we need to update the task local version and notify the status
            if (mID != null) {
                Log.i("MILab", "updateTaskLocalVersion "+packageName);
                SharedPreferencesManager manager = new SharedPreferencesManager(context);
                manager.updateTaskLocalVersion(mID);
            }
            // notify package status
            if (mName!= null && !TaskContent.InstalledTask.contains(mName)){
                TaskContent.InstalledTask.add(mName);
                Intent pkg = new Intent("MILab.Status.Package");
                context.sendBroadcast(pkg);
            }
        }
    }
}
