package minimap;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import app.minimap.task.MapCoordinates;
import cn.elrerex.launcher.HomeActivity;
import panel.Panel;

/**
 * Watches the apps placed in the home's slots: while one of them has no running process the
 * slot shows it, checked now and every two minutes (TaskRunner default starts it).
 */
public class WindowWatchdog {
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static HomeActivity home;
    public static boolean running;
    public static int attempts;
    public static final Runnable checkTask = WindowWatchdog::check;
    public static final Runnable repeatTask = () -> {
        checkTask.run();
        if (running) handler.postDelayed(WindowWatchdog.repeatTask, 120_000);
    };

    /** Slot apps without a running process or task. */
    public static ArrayList<String> pending() {
        ArrayList<String> out = new ArrayList<>();
        HomeActivity h = home;
        if (h == null || h.isDestroyed()) return out;
        for (String pkg : h.mapSlotPackages()) if (!MapCoordinates.get(h).isRunning(pkg)) out.add(pkg);
        return out;
    }

    /** Slot apps found not running at the last check; their slots say so (Panel.refreshData). */
    public static ArrayList<String> down = new ArrayList<>();

    /** Marks slots whose app is not running; stops once all run, the home is gone or after 15 checks. */
    static void check() {
        down = pending();
        attempts++;
        running = !down.isEmpty() && attempts < 15;
        HomeActivity h = home;
        if (h == null || h.isDestroyed()) return;
        for (Panel p : h.panels) {
            if (p == null || p.task == null || !p.task.isApp()) continue;
            p.refreshData();
        }
        if (!running) handler.removeCallbacks(repeatTask);
    }
}
