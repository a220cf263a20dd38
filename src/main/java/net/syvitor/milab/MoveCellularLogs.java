/*
 * Moves every non-empty file found anywhere under a source folder into one flat destination
 * folder, then tags each moved file with extended attributes taken from the meta map. execute()
 * checks that the source exists, creates the destination if needed, and then walks the tree with
 * moveInto. Each move goes through MoveFile, and each entry of the map is written with
 * XAttrNative.setxattr. Files with the same name in different subfolders land on the same
 * destination path, so the one moved later replaces the earlier one.
 */
package net.syvitor.milab;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class MoveCellularLogs {
    private String strSour;
    private String strDest;

    private Map<String, String> mapCellularLogMeta;

    /* Constructor */
    public MoveCellularLogs(String strSour, String strDest, Map<String, String> mapCellularLogMeta) {
        this.strSour = strSour;
        this.strDest = strDest;
        this.mapCellularLogMeta = mapCellularLogMeta;
    }

    public void execute() {
        // Preparation: set up folders
        File sour_folder = new File(this.strSour);
        File dest_folder = new File(this.strDest);

        // A missing source, or a source that is not a directory, is only logged, and nothing is
        // moved.
        if (!sour_folder.exists() || !sour_folder.isDirectory()) {
            Log.e("MILab", "The external folder of Cellular logs doesn't exists: " + sour_folder.getAbsolutePath());
            return;
        }
        // The destination is created with all its parents; if that fails, the run stops before any
        // file is touched.
        if (!dest_folder.exists() || !dest_folder.isDirectory()){
            if(!dest_folder.mkdirs())
            {
                Log.e("MILab", "Create the internal folder of Cellular logs failed: " + dest_folder.getAbsolutePath());
                return;
            }
        }

        // Start moving
        moveInto(sour_folder, dest_folder);
    }

    /**
     * Recursing into subfolders while keeping dstDir fixed flattens the tree, so a/b/x.log ends up
     * as dest/x.log.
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
                    // Zero-length files are skipped and stay in the source folder.
                    if (cur.length() == 0) {
                        Log.i("MILab", "Find and ignore an empty file: " + cur.getAbsolutePath());
                    }
                    else {
                        Log.i("MILab", "Find " + cur.getAbsolutePath() + ", move into " + dstDir.getAbsolutePath());
                        // MoveFile copies the file and then deletes the source; on failure it
                        // returns false and the file is left where it was.
                        if (new MoveFile(cur, dstDir, cur.getName()).execute()) {
                            File newf = new File(dstDir, cur.getName());
                            Log.i("MILab: MoveTaskLogs", "Move a new log file to: " + newf.getAbsolutePath() + " successfully");

                            // save meta data
                            try {
                                // Each map entry becomes one extended attribute on the moved file.
                                // An IOException stops the remaining attributes for this file
                                // only, and the walk goes on. An empty map sets nothing.
                                for (Map.Entry<String, String> entry : this.mapCellularLogMeta.entrySet()) {
                                    XAttrNative.setxattr(newf.getAbsolutePath(), entry.getKey(), entry.getValue());
                                    Log.i("MILab MoveCellularLogs", "set " + entry.getKey() + ": " + entry.getValue());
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
