/*
 * Copies one file into a directory under a given name in 1024-byte chunks, then deletes the
 * original. It returns true once the copy is closed and false when a check fails or any exception
 * is thrown.
 */
package net.syvitor.milab;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MoveFile {
    private File inputFile;
    private File outputDir;
    private String newFileName;

    public MoveFile(File inputFile, File outputDir, String newFileName) {
        this.inputFile = inputFile;
        this.outputDir = outputDir;
        this.newFileName = newFileName;
    }

    public boolean execute() {
        try {
            // The mkdirs result is not checked; a directory that still cannot be used fails the
            // canWrite test below.
            if (!outputDir.exists() || !outputDir.isDirectory()) {
                outputDir.mkdirs();
            }

            // The input must be writable as well as readable because it is deleted after copying.
            // canRead is false for a missing file, so a missing input is reported here with the
            // permission message.
            if (!outputDir.canWrite() || !inputFile.canRead() || !inputFile.canWrite()) {
                Log.e("MILab: MoveFile", "The Read/Write permission is not granted.");
                return false;
            }

            if (!inputFile.exists() || !inputFile.isFile()) {
                Log.e("MILab: MoveFile", "inputFile doesn't exists or is not file.");
                return false;
            }

            InputStream fis = new FileInputStream(this.inputFile);
            // FileOutputStream truncates an existing file of the same name, so that file is
            // overwritten.
            OutputStream fos = new FileOutputStream(new File(this.outputDir, this.newFileName));
            byte[] buf = new byte[1024];
            int len;
            while ((len = fis.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }

            fis.close();
            fos.flush();
            fos.close();
            this.inputFile.delete();
            return true;
        } catch (Exception e) {
            Log.e("MILab: MoveFile", e.getMessage());
            return false;
        }
    }

}
