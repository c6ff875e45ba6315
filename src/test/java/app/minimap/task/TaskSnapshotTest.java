/*
 * Tests TaskSnapshot built straight from ActivityManager and again through the privileged service,
 * plus TaskModeController's saved task modes. The first test feeds four running tasks into the
 * ActivityManager shadow and takes one snapshot locally and one after ShizukuStandIn is granted.
 * Both must give identical lookups, so the Bundle round trip keeps every field, and a Bundle with
 * a changed array must be refused. The second test writes raw entries into the
 * "minimap27_task_modes" preferences and checks which survive parsing, that adaptation is dropped,
 * and how saveTasks and TaskModeStore.pickTask behave.
 */
package app.minimap.task;

import static app.debug.dump.ShizukuConnectionTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.launcher.TaskModeStore;
import cn.elrerex.launcher.QuasanorApp;
import stubs.ShizukuStandIn;

/** TaskSnapshot (local, through the service's Bundle) and TaskModeController with its saved modes. */
@RunWith(RobolectricTestRunner.class)
public class TaskSnapshotTest {
    final QuasanorApp app = QuasanorApp.instance;

    @Test
    public void snapshotLocalAndThroughServiceBundleWithLookups() {
        ArrayList<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
        // Each row is "displayId taskId package userId"; "-" leaves baseActivity null, as for the
        // fourth task.
        for (String row : new String[]{"0 11 com.a 0", "2 12 com.b 10", "2 13 com.a 0", "3 14 - 0"}) {
            String[] f = row.split(" ");
            ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
            t.displayId = Integer.parseInt(f[0]);
            t.taskId = Integer.parseInt(f[1]);
            t.userId = Integer.parseInt(f[3]);
            if (!f[2].equals("-")) t.baseActivity = new ComponentName(f[2], "M");
            tasks.add(t);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(tasks);
        TaskSnapshot local = TaskSnapshot.snapshot(app);
        ShizukuStandIn shizuku = ShizukuStandIn.start(app);
        shizuku.grant();
        idle(0);
        TaskSnapshot viaService = TaskSnapshot.snapshot(app);   // toBundle, the binder, fromBundle
        shizuku.kill();
        for (TaskSnapshot s : new TaskSnapshot[]{local, viaService}) {
            // A package of a non-zero user is suffixed with "@" and the user id (com.b@10), and
            // the task without a base activity gives null.
            assertEquals(Arrays.asList("com.a", "com.b@10", "com.a", null), s.packageList);
            // Only task 11 on display 0 is returned; task 13 of the same package on display 2 is
            // not.
            assertEquals(Arrays.asList(11), s.mainTaskIdsOf("com.a"));
            // Display 2 holds tasks 12 then 13, so com.a there is 13 and the first task is 12;
            // display 3's only task is 14, and having no package it maps to null.
            assertEquals("13 12 14 null", s.taskIdOnDisplay("com.a", 2) + " " + s.firstTaskOnDisplay(2) + " "
                    + s.firstTaskOnDisplay(3) + " " + s.packageByDisplay.get(3));
        }
        Bundle bad = local.toBundle();
        // A one-entry "p" array no longer matches the four-task snapshot, and fromBundle must
        // return null rather than a partial snapshot.
        bad.putStringArray("p", new String[]{"p"});
        assertNull(TaskSnapshot.fromBundle(bad));
    }

    @Test
    public void savedModesParsedAndKeptOffApi27System() {
        // Only "5:0:0:100" is kept; the others differ from it by a non-zero second or third field,
        // a zero last field, three fields, a non-numeric id or a negative id.
        app.getSharedPreferences("minimap27_task_modes", 0).edit().putStringSet("tasks", new HashSet<>(Arrays.asList(
                "5:0:0:100", "6:1:0:100", "7:0:0:0", "8:0:2:100", "1:2:3", "x:0:0:1", "-3:0:0:5"))).commit();
        // commit() above writes synchronously, so the controller built here already sees the set.
        TaskModeController ctrl = new TaskModeController(app);
        assertEquals("[5]", ctrl.taskStore.savedModes.keySet().toString());
        // API 27 system-only: the restore is logged and the saved task kept
        assertTrue(ShadowLog.getLogsForTag("OrbitMinimap27").get(0).msg.contains("API 27 system-only"));
        ctrl.adapting = true;
        ctrl.adaptedTaskId = 5;
        // With adapting on for saved task 5, updateAdaptation(false) resets adaptedTaskId to -1.
        ctrl.updateAdaptation(false);
        assertEquals(-1, ctrl.adaptedTaskId);
        ctrl.saveTasks(new ArrayList<>(Arrays.asList(new SavedTaskMode(9, 0, 0, 77L), new SavedTaskMode(4, 0, 0, 1L))));
        // A fresh controller reloads from preferences, so both ids coming back shows saveTasks
        // wrote them.
        assertEquals(new HashSet<>(Arrays.asList(9, 4)), new TaskModeController(app).taskStore.savedModes.keySet());
        // pickTask returns task 2, not task 1 with the largest last field (900) nor task 3; the
        // three records differ in their second field (-1, 0, 2).
        assertEquals(2, TaskModeStore.pickTask(new ArrayList<>(Arrays.asList(new TaskRecord(1, -1, 0, 0, 900L),
                new TaskRecord(2, 0, 0, 0, 500L), new TaskRecord(3, 2, 0, 0, 400L)))).taskId);
    }
}
