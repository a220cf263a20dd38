/*
 * Moves every non-empty file under a task folder, including files in nested folders, into a single
 * destination folder, then tags each moved file with extended attributes from the meta map.
 * execute() checks that the source exists, creates the destination if needed, and then starts the
 * recursive walk in moveInto. The copy and delete are done by MoveFile, and the tagging by
 * XAttrNative.setxattr. Same-named files from different subfolders map to one destination path, so
 * the later move replaces the earlier file.
 */
package net.syvitor.milab;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class MoveTaskLogs {
    private String TaskFolder;
    private String DestFolder;

    private Map<String, String> mapTaskLogMeta;

    /* Constructor */
    public MoveTaskLogs(String TaskFolder, String DestFolder, Map<String, String> mapTaskLogMeta) {
        this.TaskFolder = TaskFolder;
        this.DestFolder = DestFolder;
        this.mapTaskLogMeta = mapTaskLogMeta;
    }

    public void execute() {
        // Preparation: set up folders
        File task_folder = new File(this.TaskFolder);
        File dest_folder = new File(this.DestFolder);

        // A missing source, or a source that is not a directory, logs a warning and ends the run
        // with nothing moved.
        if (!task_folder.exists() || !task_folder.isDirectory()) {
            Log.w("MILab", "The external folder of Task logs doesn't exists: " + task_folder.getAbsolutePath());
            return;
        }
        // mkdirs also creates missing parent folders; if it fails, no file is moved.
        if (!dest_folder.exists() || !dest_folder.isDirectory()){
            if(!dest_folder.mkdirs())
            {
                Log.w("MILab", "Create the internal folder of Task logs failed: " + dest_folder.getAbsolutePath());
                return;
            }
        }

        // Start moving
        moveInto(task_folder, dest_folder);
    }

    /**
     * Subfolders are walked with the same dstDir, so the folder structure is not kept in the
     * destination.
     */
    private void moveInto(File srcDir, File dstDir)
    {
        if (srcDir.exists()) {
            File[] srcList = srcDir.listFiles();

            for (int i = 0; srcList != null && i < srcList.length; i++) {
                File cur = srcList[i];
                if (cur.isDirectory()) {
                    moveInto(cur, dstDir);
                }
                else{  // a file
                    // Zero-length files are skipped and stay in the task folder.
                    if (cur.length() == 0) {
                        Log.i("MILab", "Find and ignore an empty file: " + cur.getAbsolutePath());
                    }
                    else {
                        Log.i("MILab", "Find " + cur.getAbsolutePath() + ", move into " + dstDir.getAbsolutePath());
                        // A false result means the source was not deleted, so the file is kept for
                        // a later run.
                        if (new MoveFile(cur, dstDir, cur.getName()).execute()) {
                            File newf = new File(dstDir, cur.getName());
                            Log.i("MILab: MoveTaskLogs", "Move a new log file to: " + newf.getAbsolutePath() + " successfully");

                            // save meta data
                            try {
                                // One attribute is written per map entry. An IOException skips the
                                // remaining entries for this file, and the walk continues with the
                                // next file.
                                for (Map.Entry<String, String> entry : this.mapTaskLogMeta.entrySet()) {
                                    XAttrNative.setxattr(newf.getAbsolutePath(), entry.getKey(), entry.getValue());
                                    Log.i("MILab MoveTaskLogs", "set " + entry.getKey() + ": " + entry.getValue());
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            Log.i("MILab: MoveTaskLogs", "Failed to move a new file.");
                        }
                    }
                }
            }
        }
    }

}
