/*
 * Keeps the tasks of one target package (PKG) resizeable and moves them between displays, on API
 * 27 and only when running as the system uid. The constructor loads saved task modes from private
 * preferences into a TaskModeStore and at once asks it to restore display 0. updateAdaptation runs
 * one adaptation step or a final check, and every end path goes through stopAdaptation, which
 * clears the shared adapting, adaptedTaskId, adaptedDisplayId and foregroundCheck state.
 * loadTaskSnapshot joins the running-task snapshot with the recent-task list into TaskRecord rows
 * that the store's pickTask and matches work on.
 */
package app.minimap.task;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import app.async.DispatchRunnable;
import app.dispatch.AppLog;
import quasanor.launcher.BuildInfo;
import app.launcher.TaskModeStore;
import app.taskutil.DisplayFlagPolicy;

public final class TaskModeController {

    private static final String PKG = "com.autonavi.minimap";
    private static final String TAG = "OrbitMinimap27";

    private static final String PREF = "minimap27_task_modes";
    private static final String KEY_TASKS = "tasks";

    public final Context context;
    public final SharedPreferences prefs;
    public final TaskModeStore taskStore;

    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * stopAdaptation removes this from the main-thread handler, so a pending run is dropped
     * whenever adaptation ends.
     */
    public final Runnable restoreTask = new DispatchRunnable(this, 11);

    public boolean adapting;
    /**
     * Both ids are -1 whenever no adaptation is in progress; stopAdaptation resets them together.
     */
    public int adaptedTaskId = -1;
    public int adaptedDisplayId = -1;
    public long lendUntil;
    public ForegroundCheck foregroundCheck;

    public TaskModeController(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        ArrayList<SavedTaskMode> saved = loadTasks();
        TaskModeStore store = new TaskModeStore();
        store.savedModes = new LinkedHashMap<>();
        // -1 means no task is active until the store restores one.
        store.activeTaskId = -1;
        // Keeps saved entries with mode 0, resize 0 and a positive first-active time.
        for (SavedTaskMode task : saved) {
            int taskId = task.taskId;
            // Negative ids, non-zero mode or resize, and a zero or negative first-active time are
            // dropped, so a corrupt or partial entry never reaches the store.
            if (taskId >= 0 && task.mode == 0 && task.resize == 0 && task.firstActiveTime > 0L) {
                store.savedModes.put(taskId, task);
            }
        }
        taskStore = store;
        restoreMainScreenTask();
    }

    // ---- snapshot 与恢复 -------------------------------------------------------

    public final void saveTasks(ArrayList<SavedTaskMode> tasks) {
        // Each task is stored as "taskId:mode:resize:firstActiveTime", for example task 42 with
        // mode 0, resize 0 and time 1000 becomes "42:0:0:1000". Identical tasks collapse into one
        // string set entry.
        HashSet<String> values = new HashSet<>();
        for (SavedTaskMode task : tasks) {
            values.add(task.taskId + ":" + task.mode + ":"
                    + task.resize + ":" + task.firstActiveTime);
        }
        // commit() is synchronous and returns false on a failed write; the throw stops callers
        // from treating an unsaved task mode as saved.
        if (!prefs.edit().putStringSet(KEY_TASKS, values).commit()) {
            throw new IllegalStateException("Could not save original task mode");
        }
    }

    private ArrayList<SavedTaskMode> loadTasks() {
        ArrayList<SavedTaskMode> out = new ArrayList<>();
        // The result comes from a string set, so its order is unspecified and callers must not
        // rely on it.
        Set<String> values = prefs.getStringSet(KEY_TASKS, new HashSet<>());
        for (String value : values) {
            try {
                String[] parts = value.split(":");
                // Entries without exactly four parts are skipped, and a bad number throws inside
                // the try, so one malformed entry drops only itself.
                if (parts.length == 4) {
                    out.add(new SavedTaskMode(
                            Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                            Integer.parseInt(parts[2]), Long.parseLong(parts[3])));
                }
            } catch (RuntimeException ignored) {
            }
        }
        return out;
    }

    // ---- 控制 ------------------------------------------------------------------

    public final void restoreMainScreenTask() {
        // Display 0 is the main screen. Any Throwable is logged rather than thrown, since this
        // also runs from the constructor.
        try { taskStore.restore(0, this); }
        catch (Throwable e) { AppLog.log("restore main-screen task: ", e, TAG); }
    }

    public final void restoreTaskMode(int displayId) {
        // Clears adaptation state and cancels the pending restore callback before restoring, so a
        // running adaptation cannot act on the display afterwards.
        stopAdaptation();
        try {
            taskStore.restore(displayId, this);
        } catch (Throwable t) {
            AppLog.log("restore before lending: ", t, TAG);
        }
    }

    public final void updateAdaptation(boolean completed) {
        // Calls made after stopAdaptation, or before adaptation starts, do nothing.
        if (!adapting) return;
        boolean done = false;
        try {
            if (completed) {
                int target = adaptedTaskId;
                // This path succeeds only if the package is in the foreground, the target is still
                // adapted, it is the active task in the store and it sits on the window's display.
                if (TaskModeStore.isPackageForeground(BuildInfo.currentUserId(),
                        android.os.Process.myUid(), PKG)
                        && target > 0 && isAdapted(target)
                        && taskStore.activeTask != null && taskStore.activeTaskId == target) {
                    // pickTask picks from freshly loaded rows, so the display check uses the live
                    // position of the task and not a cached one.
                    TaskRecord task = TaskModeStore.pickTask(loadTaskSnapshot());
                    if (taskStore.activeTask.matches(task) && task.displayId == adaptedDisplayId) {
                        done = true;
                    }
                }
            } else {
                // A non-final step delegates to the store; it returns true once adaptation is
                // finished.
                done = taskStore.adapt(BuildInfo.currentUserId(),
                        android.os.Process.myUid(), adaptedTaskId, this);
            }
        } catch (Throwable error) {
            // A failure counts as not done; the checks below then decide whether to give up.
            AppLog.log("scoped task adaptation: ", error, TAG);
        }
        if (done) {
            stopAdaptation();
        } else if (completed || !isAdapted(adaptedTaskId)) {
            if (completed) {
                Log.w(TAG, "迁移等了 10000 毫秒没成，留在主屏");
            }
            stopAdaptation();
            restoreMainScreenTask();
        }
    }

    public final void stopAdaptation() {
        // Removing the callback first means a queued restore cannot run against the cleared state.
        handler.removeCallbacks(restoreTask);
        adapting = false;
        // With foregroundCheck null and adaptedTaskId -1, isAdapted returns false for every id
        // until new state is set.
        foregroundCheck = null;
        adaptedTaskId = -1;
        adaptedDisplayId = -1;
    }

    public static void applyResizeMode(int taskId, int mode) throws ClassNotFoundException,
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        if (!BuildInfo.isApi27()
                || android.os.Process.myUid() != android.os.Process.SYSTEM_UID) {
            throw new IllegalStateException("Minimap task adaptation is API 27 system-only");
        }
        // Calls ActivityManager.setTaskResizeable(taskId, mode) by reflection.
        DisplayFlagPolicy.invokeActivityManager("setTaskResizeable", new Class<?>[]{int.class, int.class}, taskId, mode);
    }

    public final ArrayList<TaskRecord> loadTaskSnapshot() throws IllegalAccessException, NoSuchFieldException {
        if (!BuildInfo.isApi27()
                || android.os.Process.myUid() != android.os.Process.SYSTEM_UID) {
            throw new IllegalStateException("Minimap task adaptation is API 27 system-only");
        }
        TaskSnapshot snapshot = TaskSnapshot.snapshot(context);
        // An unreliable snapshot holds no rows. Treating it as "no running tasks" would hide
        // tasks, so it throws instead.
        if (!snapshot.reliable) throw new IllegalStateException("Task snapshot unavailable");
        Bundle rawBundle = snapshot.toBundle();
        // The keys match TaskSnapshot.toBundle: "t" task ids, "d" displays, "p" package keys, as
        // parallel arrays.
        int[] ids = rawBundle.getIntArray("t");
        int[] displays = rawBundle.getIntArray("d");
        String[] packages = rawBundle.getStringArray("p");
        if (ids == null || displays == null || packages == null
                || ids.length != displays.length || ids.length != packages.length) {
            throw new IllegalStateException("Invalid task snapshot");
        }
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        if (activityManager == null) {
            throw new IllegalStateException("ActivityManager unavailable");
        }
        List<ActivityManager.RecentTaskInfo> recents = activityManager
                .getRecentTasks(128, ActivityManager.RECENT_WITH_EXCLUDED);
        // Maps each running PKG task id to its display. If an id repeats, the last row wins.
        HashMap<Integer, Integer> activeDisplayByTask = new HashMap<>();
        for (int i = 0; i < ids.length; i++) {
            if (PKG.equals(packages[i])) {
                activeDisplayByTask.put(ids[i], displays[i]);
            }
        }
        ArrayList<TaskRecord> out = new ArrayList<>();
        HashSet<Integer> rawActiveTasks = new HashSet<>();
        for (ActivityManager.RecentTaskInfo recent : recents) {
            if (recent.baseIntent == null || recent.baseIntent.getComponent() == null) continue;
            if (!PKG.equals(recent.baseIntent.getComponent().getPackageName())) continue;
            // userId, resizeMode and firstActiveTime are read by reflection from the public fields
            // of RecentTaskInfo. A missing field throws NoSuchFieldException out of this method.
            Field userIdField = ActivityManager.RecentTaskInfo.class.getField("userId");
            int taskUserId = userIdField.getInt(recent);
            // Only tasks of user 0 are kept.
            if (taskUserId != 0) continue;
            Field resizeModeField = ActivityManager.RecentTaskInfo.class.getField("resizeMode");
            int resize = resizeModeField.getInt(recent);
            Field firstActiveTimeField = ActivityManager.RecentTaskInfo.class
                    .getField("firstActiveTime");
            long firstActiveTime = firstActiveTimeField.getLong(recent);
            int taskId = recent.persistentId;
            // A single recent task without a usable identity fails the whole load, not only that
            // row.
            if (taskId < 0 || firstActiveTime <= 0) {
                throw new IllegalStateException("Target task identity unavailable");
            }
            Integer activeDisplay = activeDisplayByTask.get(taskId);
            if (activeDisplay != null) rawActiveTasks.add(taskId);
            // Tasks that are not running get display -1. For example, running task 7 on display 2
            // plus recent tasks 7 and 5 give records (7, 2) and (5, -1).
            out.add(new TaskRecord(taskId,
                    activeDisplay != null ? activeDisplay.intValue() : -1, taskUserId, resize, firstActiveTime));
        }
        // Every running PKG task must also appear among the user-0 recent tasks; otherwise the
        // records cannot be trusted and the load throws.
        if (!rawActiveTasks.containsAll(activeDisplayByTask.keySet())) {
            throw new IllegalStateException("Target task metadata unavailable "
                    + "activeDisplays=" + activeDisplayByTask + " foundActive=" + rawActiveTasks);
        }
        return out;
    }

    public final boolean isAdapted(int taskId) {
        // The checks short-circuit, so foregroundCheck is only called once the platform, uid and
        // task-id checks have passed.
        return BuildInfo.isApi27()
                && android.os.Process.myUid() == android.os.Process.SYSTEM_UID
                && taskId > 0 && taskId == adaptedTaskId
                && foregroundCheck != null && foregroundCheck.getAsBoolean();
    }
}
