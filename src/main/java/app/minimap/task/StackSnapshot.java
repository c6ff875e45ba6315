package app.minimap.task;

/**
 * Fields of an ActivityManager.StackInfo, read via reflection.
 */
public final class StackSnapshot {

    /** Display id of the stack. */
    public final int displayId;

    /** Position of the stack. */
    public final int position;

    /** User id of the stack. */
    public final int userId;

    /** Task ids of the stack, indexed with [taskNames]/[taskUserIds]. */
    public final int[] taskIds;

    /** Task names of the stack. */
    public final String[] taskNames;

    /** Task user ids of the stack. */
    public final int[] taskUserIds;

    /** Stack id, -1 if unavailable. */
    public int stackId = -1;

    /** Bounds width/height in pixels, -1 if unavailable. */
    public int boundsWidth = -1;
    /**
     * Both stay -1 when the bounds field is missing, is not a Rect, or cannot be read.
     */
    public int boundsHeight = -1;

    /**
     * The arrays are stored as passed, and index i of taskIds, taskNames and taskUserIds describes
     * one task.
     */
    public StackSnapshot(int displayId, int position, int userId,
                  int[] taskIds, String[] taskNames, int[] taskUserIds) {
        this.displayId = displayId;
        this.position = position;
        this.userId = userId;
        this.taskIds = taskIds;
        this.taskNames = taskNames;
        this.taskUserIds = taskUserIds;
    }
}
