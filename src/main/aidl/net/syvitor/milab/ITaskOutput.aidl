// Where a task app writes its logs.
package net.syvitor.milab;

interface ITaskOutput {
    String getPathOutputFolder();
}
