// The service a task app exports as <applicationid>.MainService; MILab binds it to run the task.
package net.syvitor.milab;

import net.syvitor.milab.IMILab;
import net.syvitor.milab.ITaskOutput;

interface ITask {
    void register(IMILab callback);
    void run();
    void exit();
    int getPid();
    ITaskOutput getOutput();
}
