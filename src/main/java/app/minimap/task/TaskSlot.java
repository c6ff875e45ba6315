package app.minimap.task;

/** One task of a stack: its display, id, user and package (null when not a valid package). */
public class TaskSlot {
    public final int displayId;
    public final int taskId;
    public final int userId;
    public final String packageName;

    public TaskSlot(int displayId, int taskId, int userId, String packageName) {
        this.displayId = displayId;
        this.taskId = taskId;
        this.userId = userId;
        this.packageName = packageName;
    }
}
