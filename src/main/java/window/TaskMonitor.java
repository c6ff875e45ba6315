package window;

import android.content.Context;

import java.util.Map;

import app.minimap.task.TaskSnapshot;

/** Which package is on top of each display, read now (through the privileged service when there is one). */
public final class TaskMonitor {
    /** False when the tasks could not be read reliably. */
    public final boolean active;
    /** Display id -> package of its top task. */
    public final Map<Integer, String> topByDisplay;

    TaskMonitor(TaskSnapshot s) {
        active = s.reliable;
        topByDisplay = s.packageByDisplay;
    }

    public static TaskMonitor get(Context ctx) {
        return new TaskMonitor(TaskSnapshot.snapshot(ctx));
    }
}
