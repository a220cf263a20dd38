/*
 * Moves non-empty files whose suffix matches one of the include patterns from anywhere under a
 * task folder into one flat destination folder. It then tags each moved file with extended
 * attributes from the meta map. execute() checks that the source exists, creates the destination
 * if needed, and then walks the tree with moveInto. Each move is done by MoveFile, and each
 * attribute is written by XAttrNative.setxattr. Files that are empty or do not match stay in
 * place. Same-named files from different subfolders share one destination path, so the one moved
 * later replaces the earlier one.
 */
package net.syvitor.milab;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MoveExternalLogs {
    private String TaskFolder;
    private String DestFolder;
    private Set<String> includeSet;

    private Map<String, String> mapTaskLogMeta;

    /* Constructor */
    public MoveExternalLogs(String TaskFolder, String DestFolder, String[] include, Map<String, String> mapTaskLogMeta) {
        this.TaskFolder = TaskFolder;
        this.DestFolder = DestFolder;
        this.mapTaskLogMeta = mapTaskLogMeta;
        // Patterns are kept in a set, so duplicates collapse and the order in which they are
        // tested is not fixed.
        this.includeSet = new HashSet<>(Arrays.asList(include));
    }

    public void execute() {
        // Preparation: set up folders
        File task_folder = new File(this.TaskFolder);
        File dest_folder = new File(this.DestFolder);

        // A missing source, or a source that is not a directory, is logged as a warning, and
        // nothing is moved.
        if (!task_folder.exists() || !task_folder.isDirectory()) {
            Log.w("MILab", "The external folder of Task logs doesn't exists: " + task_folder.getAbsolutePath());
            return;
        }
        if (!dest_folder.exists() || !dest_folder.isDirectory()){
            // If the destination cannot be created, the run stops before any file is touched.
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
     * Recursion keeps dstDir fixed, so files from nested folders are gathered into the one
     * destination folder.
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
                    // Empty files are skipped before the suffix test and remain in the source
                    // folder.
                    if (cur.length() == 0) {
                        Log.i("MILab", "Find and ignore an empty file: " + cur.getAbsolutePath());
                    }
                    else {
                        // check whether this file has the suffix to be included
                        String fName = cur.getName();
                        int dotIdx = fName.lastIndexOf('.');
                        String suffix = "";
                        // The suffix keeps its dot and is taken only when the dot is neither the
                        // first nor the last character. So "run.txt.gz" gives ".gz", while
                        // ".hidden" and "name." give "".
                        if (dotIdx > 0 && dotIdx < fName.length()-1) suffix = fName.substring(dotIdx);
                        boolean canMove = false;
                        for (String pat: includeSet){
                            // startsWith lets a pattern ".log" match ".log" and also ".log2". An
                            // empty pattern matches every file, including files with no suffix.
                            if (suffix.startsWith(pat)) {
                                canMove = true;
                                break;
                            }
                        }
                        // Files that match no pattern are left untouched, and the loop moves on to
                        // the next entry.
                        if (!canMove) continue;

                        Log.i("MILab", "Find " + cur.getAbsolutePath() + ", move into " + dstDir.getAbsolutePath());
                        // On success the source has been copied and deleted; on failure it stays
                        // in place and only a log line is written.
                        if (new MoveFile(cur, dstDir, cur.getName()).execute()) {
                            File newf = new File(dstDir, cur.getName());
                            Log.i("MILab: MoveTaskLogs", "Move a new log file to: " + newf.getAbsolutePath() + " successfully");

                            // save meta data
                            try {
                                // Every map entry is set as an extended attribute. An IOException
                                // abandons the rest for this file but not the walk.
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
