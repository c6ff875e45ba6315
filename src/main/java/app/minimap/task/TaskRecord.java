package app.minimap.task;

/** A recent task of the map package; displayId is -1 when it is not running on a display. */
public class TaskRecord {
    public final int taskId;
    public final int displayId;
    public final int userId;
    public final int resize;
    public final long firstActiveTime;

    public TaskRecord(int taskId, int displayId, int userId, int resize, long firstActiveTime) {
        this.taskId = taskId;
        this.displayId = displayId;
        this.userId = userId;
        this.resize = resize;
        this.firstActiveTime = firstActiveTime;
    }
}
