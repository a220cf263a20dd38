package net.syvitor.taskapp;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;

import net.syvitor.milab.IMILab;
import net.syvitor.milab.ITask;
import net.syvitor.milab.ITaskOutput;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

/**
 * Stand-in for a task app's MainService, the separate program MILab binds through ITask: run()
 * writes a log file into its output folder and tells MILab "started"; exit() ends the run. Tests
 * and the run example hand its binder to the host (Robolectric) under the task's component name.
 */
public class MainService extends Service {
    private IMILab callback;
    private File log;

    private final ITask.Stub binder = new ITask.Stub() {
        @Override
        public void register(IMILab cb) {
            callback = cb;
        }

        @Override
        public void run() throws RemoteException {
            File output = new File(getPathOutputFolder());
            output.mkdirs();
            log = new File(output, "task_" + System.currentTimeMillis() + ".log");
            write("started " + new Date());
            if (callback != null) callback.sendMsg("started");
        }

        @Override
        public void exit() {
            write("exited " + new Date());
        }

        @Override
        public int getPid() {
            return android.os.Process.myPid();
        }

        @Override
        public ITaskOutput getOutput() {
            return new ITaskOutput.Stub() {
                @Override
                public String getPathOutputFolder() {
                    return MainService.this.getPathOutputFolder();
                }
            };
        }
    };

    private String getPathOutputFolder() {
        return new File(Environment.getExternalStorageDirectory(), "taskapp/output").getAbsolutePath();
    }

    private void write(String line) {
        if (log == null) return;
        try (FileWriter out = new FileWriter(log, true)) {
            out.write(line + "\n");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
