package app.launcher;

import android.app.ActivityManager;
import android.os.Process;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.minimap.task.ForegroundCheck;
import app.minimap.task.SavedTaskMode;
import app.minimap.task.TaskModeController;
import app.minimap.task.TaskRecord;
import app.taskutil.DisplayFlagPolicy;

/** Original modes of the map's tasks that were made resizeable, and the one being adapted. */
public class TaskModeStore {
    public static final String PKG = "com.autonavi.minimap";
    /** ActivityInfo.RESIZE_MODE_RESIZEABLE; only unresizeable (0) tasks are changed and saved. */
    public static final int RESIZEABLE = 2;

    /** taskId -> original mode, in save order. */
    public Map<Integer, SavedTaskMode> savedModes;
    public SavedTaskMode activeTask;
    public int activeTaskId = -1;

    /** The map's running task most recently brought up, or null when none runs. */
    public static TaskRecord pickTask(ArrayList<TaskRecord> tasks) {
        TaskRecord best = null;
        for (TaskRecord t : tasks) {
            if (t.displayId < 0) continue;
            if (best == null || t.firstActiveTime > best.firstActiveTime) best = t;
        }
        return best;
    }

    /** Whether pkg has a foreground process of the user; needs the system uid to see others. */
    public static boolean isPackageForeground(int userId, int uid, String pkg) throws Exception {
        if (uid != Process.SYSTEM_UID) throw new IllegalStateException("Foreground check is system-only");
        Object raw = DisplayFlagPolicy.invokeActivityManager("getRunningAppProcesses", new Class[0]);
        if (!(raw instanceof List)) return false;
        for (Object o : (List<?>) raw) {
            ActivityManager.RunningAppProcessInfo p = (ActivityManager.RunningAppProcessInfo) o;
            if (p.uid / 100000 != userId || p.pkgList == null) continue;
            if (p.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) continue;
            for (String name : p.pkgList) if (pkg.equals(name)) return true;
        }
        return false;
    }

    /** Gives the tasks now on displayId (or gone from every display) their original mode back. */
    public void restore(int displayId, TaskModeController ctrl) throws Exception {
        if (savedModes.isEmpty()) return;
        ArrayList<TaskRecord> tasks = ctrl.loadTaskSnapshot();
        boolean changed = false;
        for (Iterator<SavedTaskMode> it = savedModes.values().iterator(); it.hasNext(); ) {
            SavedTaskMode s = it.next();
            TaskRecord t = null;
            for (TaskRecord r : tasks) if (s.matches(r)) { t = r; break; }
            if (t != null && t.displayId >= 0 && t.displayId != displayId) continue;
            // A task that no longer exists has nothing left to restore.
            if (t != null) TaskModeController.applyResizeMode(t.taskId, s.resize);
            it.remove();
            changed = true;
            if (activeTaskId == s.taskId) { activeTask = null; activeTaskId = -1; }
        }
        if (changed) ctrl.saveTasks(new ArrayList<>(savedModes.values()));
    }

    /**
     * One adaptation step for the map's front task: records its original mode (saved before any
     * change), makes it resizeable and reports whether it already sits on the target display.
     */
    public boolean adapt(int userId, int uid, int taskId, TaskModeController ctrl) throws Exception {
        if (!isPackageForeground(userId, uid, PKG)) return false;
        TaskRecord t = pickTask(ctrl.loadTaskSnapshot());
        if (t == null || (taskId > 0 && t.taskId != taskId)) return false;
        SavedTaskMode saved = savedModes.get(t.taskId);
        if (saved == null || !saved.matches(t)) {
            saved = new SavedTaskMode(t.taskId, 0, t.resize, t.firstActiveTime);
            if (t.resize == 0) {
                savedModes.put(t.taskId, saved);
                ctrl.saveTasks(new ArrayList<>(savedModes.values()));
            }
        }
        activeTask = saved;
        activeTaskId = t.taskId;
        if (t.resize == 0) TaskModeController.applyResizeMode(t.taskId, RESIZEABLE);
        ctrl.adaptedTaskId = t.taskId;
        if (ctrl.foregroundCheck == null) ctrl.foregroundCheck = new ForegroundCheck(userId, uid, PKG);
        return t.displayId == ctrl.adaptedDisplayId;
    }
}
