package app.minimap.task;

/**
 * The original mode of a task before adaptation: mode is its windowing mode (0 = undefined),
 * resize its resize mode. A task is identified by id plus first-active time, since ids are reused.
 */
public class SavedTaskMode {
    public final int taskId;
    public final int mode;
    public final int resize;
    public final long firstActiveTime;

    public SavedTaskMode(int taskId, int mode, int resize, long firstActiveTime) {
        this.taskId = taskId;
        this.mode = mode;
        this.resize = resize;
        this.firstActiveTime = firstActiveTime;
    }

    public boolean matches(TaskRecord task) {
        return task != null && task.taskId == taskId && task.firstActiveTime == firstActiveTime;
    }
}
