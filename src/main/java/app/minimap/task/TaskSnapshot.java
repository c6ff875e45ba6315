/*
 * Captures which task sits on which display, with a package key for each row, so that callers can
 * find a package's tasks per display. snapshot() first tries the active privileged service, which
 * returns a serialised Bundle, and otherwise reads locally. The local read uses getAllStackInfos
 * where BuildInfo reports it, else getRunningTasks with reflected TaskInfo fields. Every row goes
 * through add(), which fills the three parallel lists and the lookup maps together. toBundle and
 * fromBundle carry a snapshot across the service boundary as the arrays "d", "t" and "p".
 */
package app.minimap.task;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.dispatch.LyricCache;
import quasanor.launcher.BuildInfo;
import quasanor.launcher.LauncherUtils;
import shell.IPrivService;
import shizuku.ShizukuBridge;
import app.taskutil.DisplayFlagPolicy;

/**
 * One view of the running tasks: per row the display id, task id and package
 * key, with lookups by display and by package. Can be serialised to and
 * rebuilt from a {@link Bundle}.
 */
public final class TaskSnapshot {

    /** Cached TaskInfo.displayId field, looked up once. */
    public static Field displayIdField;
    /**
     * Set to true before the lookup is tried, so a failed lookup is not retried and displayIdField
     * stays null. Both flags are read and written under the TaskSnapshot class lock.
     */
    public static boolean displayIdLookedUp;
    /** Cached TaskInfo.userId field, looked up once. */
    public static Field userIdField;
    public static boolean userIdLookedUp;

    /** Stack rows read via getAllStackInfos; null when another path built the snapshot. */
    public ArrayList<StackSnapshot> stackInfos;

    /** Display ids that carry at least one task. */
    public final HashSet<Integer> displayIds = new HashSet<>();

    /** Package -> its task ids on display 0. */
    public final HashMap<String, List<Integer>> mainTaskIdsByPackage =
            new HashMap<>();

    /** Package -> its {display, task id} rows. */
    public final HashMap<String, List<int[]>> tasksByPackage = new HashMap<>();

    /** Display -> id of its first listed task. */
    public final HashMap<Integer, Integer> firstTaskByDisplay = new HashMap<>();

    /** Display -> package of its first listed task. */
    public final HashMap<Integer, String> packageByDisplay = new HashMap<>();

    // The three parallel row lists: display, task id, package.
    public final ArrayList<Integer> displayIdList = new ArrayList<>();
    /**
     * Row i is (displayIdList[i], taskIdList[i], packageList[i]); only add() appends, keeping all
     * three lists the same length.
     */
    public final ArrayList<Integer> taskIdList = new ArrayList<>();
    public final ArrayList<String> packageList = new ArrayList<>();

    /**
     * fetchSnapshot returns false, with no rows, when a read fails. fromBundle takes the value
     * from the bundle and defaults to true.
     */
    public final boolean reliable;

    public TaskSnapshot(boolean reliable) {
        this.reliable = reliable;
    }

    /** Rebuilds a snapshot from the {@link #toBundle()} form; {@code null} for a
     * missing or malformed bundle. */
    public static TaskSnapshot fromBundle(Bundle bundle) {
        if (bundle == null) return null;
        int[] displays = bundle.getIntArray("d");
        int[] ids = bundle.getIntArray("t");
        String[] packages = bundle.getStringArray("p");
        if (displays == null || ids == null || packages == null
                || displays.length != ids.length || displays.length != packages.length) {
            return null;
        }
        TaskSnapshot snapshot = new TaskSnapshot(bundle.getBoolean("reliable", true));
        for (int i = 0; i < displays.length; i++) {
            // An empty string marks a row with no package, reversing what toBundle writes for
            // null.
            snapshot.add(displays[i], ids[i], packages[i].isEmpty() ? null : packages[i]);
        }
        return snapshot;
    }

    /**
     * Reads the snapshot through the active privileged service when there is one
     * and it returns a result; otherwise reads it directly with
     * {@link #fetchSnapshot(Context)}.
     */
    public static TaskSnapshot snapshot(Context context) {
        LyricCache ref = ShizukuBridge.getActiveService();
        // With no active service the snapshot is read locally. Kind 3 also reads locally with the
        // given context; any other kind asks the service and falls back to the local read when
        // that returns null.
        if (ref != null) {
            boolean remote;
            switch (ref.kind) {
                case 3:
                    remote = false;
                    break;
                default:
                    remote = true;
                    break;
            }
            if (remote) {
                TaskSnapshot bridged;
                switch (ref.kind) {
                    case 3:
                        bridged = fetchSnapshot((Context) ref.store);
                        break;
                    default:
                        bridged = fetchSnapshot((IPrivService) ref.store);
                        break;
                }
                if (bridged != null) return bridged;
            }
        }
        return fetchSnapshot(context);
    }

    /** The service's bundled snapshot; null when the call fails or the bundle is malformed. */
    private static TaskSnapshot fetchSnapshot(IPrivService privService) {
        // A RemoteException turns into null, which makes snapshot() fall back to the local read.
        try { return fromBundle(privService.getStats()); }
        catch (RemoteException e) { return null; }
    }

    /** Builds the snapshot from getAllStackInfos where available, else from
     * getRunningTasks; an unreliable empty snapshot on failure. */
    public static TaskSnapshot fetchSnapshot(Context context) {
        if (BuildInfo.hasStackInfos()) {
            try {
                Object raw = DisplayFlagPolicy.invokeActivityManager("getAllStackInfos", new Class<?>[]{});
                // A result that is not a list, or a null element in it, yields an unreliable
                // snapshot instead of a partial one.
                if (!(raw instanceof List)) return new TaskSnapshot(false);
                ArrayList<StackSnapshot> stacks = new ArrayList<>();
                for (Object o : (List<?>) raw) {
                    if (o == null) return new TaskSnapshot(false);
                    stacks.add(fromStackInfo(o));
                }
                TaskSnapshot snapshot = new TaskSnapshot(true);
                // The package key is what LauncherUtils.cloneScopedPackage returns for the row's
                // package name and user id; rows without a package keep null.
                for (TaskSlot row : (ArrayList<TaskSlot>) DisplayFlagPolicy.buildTaskRecords(stacks)) {
                    snapshot.add(row.displayId, row.taskId,
                            row.packageName == null ? null : LauncherUtils.cloneScopedPackage(row.packageName, row.userId));
                }
                // stackInfos is filled only on this path and stays null for the running-task path
                // and for bundled snapshots.
                snapshot.stackInfos = stacks;
                return snapshot;
            } catch (Throwable t) { return new TaskSnapshot(false); }
        }
        // Fallback when getAllStackInfos is not available: running tasks plus the reflected
        // TaskInfo.displayId.
        Field displayId;
        synchronized (TaskSnapshot.class) {
            if (!displayIdLookedUp) {
                displayIdLookedUp = true;
                try { displayIdField = Class.forName("android.app.TaskInfo")
                        .getField("displayId"); }
                catch (Throwable t) { Log.w("OrbitEngine",
                        "TaskInfo.displayId 取不到，窗口守护只能按超时判断: " + t); }
            }
            displayId = displayIdField;
        }
        // Without displayId no row can be placed on a display, so the snapshot is unreliable.
        if (displayId == null) return new TaskSnapshot(false);
        try {
            ActivityManager activityManager = context.getSystemService(ActivityManager.class);
            // At most 64 running tasks are read.
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(64);
            TaskSnapshot snapshot = new TaskSnapshot(true);
            Field userId;
            synchronized (TaskSnapshot.class) {
                // The userId field may be missing without failing the snapshot; the package key is
                // then built with user id -1.
                if (!userIdLookedUp) {
                    userIdLookedUp = true;
                    try { userIdField = Class.forName("android.app.TaskInfo")
                            .getField("userId"); }
                    catch (Throwable ignored) {}
                }
                userId = userIdField;
            }
            for (ActivityManager.RunningTaskInfo task : tasks) {
                int display = displayId.getInt(task);
                // From SDK 29 the id is read from taskId, before that from id.
                int id = Build.VERSION.SDK_INT >= 29 ? task.taskId : task.id;
                // The base activity's package is used first and the top activity's as a fallback;
                // with neither, the row has no package.
                ComponentName component = task.baseActivity != null
                        ? task.baseActivity : task.topActivity;
                snapshot.add(display, id, component == null ? null : LauncherUtils.cloneScopedPackage(
                        component.getPackageName(),
                        userId != null ? userId.getInt(task) : -1));
            }
            return snapshot;
        } catch (Throwable t) { return new TaskSnapshot(false); }
    }

    /**
     * Each call appends one row, even for duplicates. The first row seen for a display sets its
     * first task even when its package is null, and packageByDisplay is filled only if that same
     * first row has a package. For example, rows (0, 5, null) then (0, 6, "a") give first task 5,
     * no package for display 0, "a" -> [[0, 6]] and main tasks "a" -> [6].
     */
    public final void add(int display, int taskId, String packageName) {
        displayIdList.add(display);
        taskIdList.add(taskId);
        packageList.add(packageName);
        displayIds.add(display);
        boolean foundFirst = firstTaskByDisplay.containsKey(display);
        if (!foundFirst) {
            firstTaskByDisplay.put(display, taskId);
        }
        if (packageName == null) return;
        if (!foundFirst) {
            packageByDisplay.put(display, packageName);
        }

        List<int[]> rows = tasksByPackage.get(packageName);
        if (rows == null) tasksByPackage.put(packageName, rows = new ArrayList<>());
        rows.add(new int[] {display, taskId});
        // Display 0 is the main screen; only its rows are indexed in mainTaskIdsByPackage.
        if (display == 0) {
            List<Integer> mainTasks = mainTaskIdsByPackage.get(packageName);
            if (mainTasks == null) mainTaskIdsByPackage.put(packageName, mainTasks = new ArrayList<>());
            mainTasks.add(taskId);
        }
    }

    /** Serialises the snapshot; null packages become "" in the bundle. */
    public final Bundle toBundle() {
        // Rows keep their insertion order, so fromBundle rebuilds the same lists and the same
        // first-task choices.
        Bundle bundle = new Bundle();
        bundle.putBoolean("reliable", reliable);
        int size = displayIdList.size();
        int[] displays = new int[size];
        int[] ids = new int[size];
        String[] packages = new String[size];
        for (int i = 0; i < size; i++) {
            displays[i] = displayIdList.get(i);
            ids[i] = taskIdList.get(i);
            packages[i] = packageList.get(i) != null ? packageList.get(i) : "";
        }
        bundle.putIntArray("d", displays);
        bundle.putIntArray("t", ids);
        bundle.putStringArray("p", packages);
        return bundle;
    }

    public final List<Integer> mainTaskIdsOf(String packageName) {
        List<Integer> tasks = mainTaskIdsByPackage.get(packageName);
        // Returns the stored list itself, so changing it changes the snapshot. An unknown package
        // gets the shared immutable empty list.
        return tasks == null ? Collections.<Integer>emptyList() : tasks;
    }

    /** The package's task on {@code display}, or -1. */
    public final int taskIdOnDisplay(String packageName, int display) {
        List<int[]> rows = tasksByPackage.get(packageName);
        if (rows == null) return -1;
        for (int[] row : rows) {
            // Rows are searched in insertion order, so if a package has two tasks on one display,
            // the first one added wins.
            if (row[0] == display) return row[1];
        }
        return -1;
    }

    /** The display's first task id, or -1. */
    public final int firstTaskOnDisplay(int display) {
        Integer taskId = firstTaskByDisplay.get(display);
        return taskId != null ? taskId : -1;
    }

    /** Builds a StackSnapshot from an ActivityManager.StackInfo object via reflection. */
    public static StackSnapshot fromStackInfo(Object si)
            throws ClassNotFoundException, IllegalAccessException, NoSuchFieldException {
        Class<?> cls = Class.forName("android.app.ActivityManager$StackInfo");
        // Anything that is not an ActivityManager.StackInfo is rejected before any field is read.
        if (!cls.isInstance(si)) {
            throw new IllegalArgumentException("Not an ActivityManager.StackInfo");
        }
        StackSnapshot snapshot = new StackSnapshot(
                cls.getField("displayId").getInt(si),
                cls.getField("position").getInt(si),
                cls.getField("userId").getInt(si),
                (int[]) cls.getField("taskIds").get(si),
                (String[]) cls.getField("taskNames").get(si),
                (int[]) cls.getField("taskUserIds").get(si));
        // stackId and bounds are optional. If either read throws, stackId goes back to -1, and the
        // bounds stay -1 unless bounds was a Rect.
        try {
            snapshot.stackId = cls.getField("stackId").getInt(si);
            Object bounds = cls.getField("bounds").get(si);
            if (bounds instanceof Rect) {
                snapshot.boundsWidth = ((Rect) bounds).width();
                snapshot.boundsHeight = ((Rect) bounds).height();
            }
        } catch (Throwable ignored) {
            snapshot.stackId = -1;
        }
        return snapshot;
    }
}
