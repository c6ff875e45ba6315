package window;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.List;

import app.minimap.task.TaskSnapshot;
import app.minimap.task.WindowManager;

/** The launcher's picture-in-picture windows: package -> window on its own virtual display. */
public final class Windows {
    public final Context context;
    public final HashMap<String, WindowEntry> entries = new HashMap<>();
    public final Displays displays = new Displays();
    /** Does the work of showing windows (task moves, bounds); see WindowManager. */
    public final WindowManager backend;

    public Windows(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        backend = new WindowManager(context);
    }

    /** The virtual displays of the live windows. */
    public final class Displays {
        public int count() {
            int n = 0;
            for (WindowEntry e : snapshot()) if (e.state() != WindowEntry.CLOSED && e.state() != WindowEntry.LOST) n++;
            return n;
        }

        boolean has(int displayId) {
            for (WindowEntry e : snapshot()) if (e.displayId == displayId && e.state() != WindowEntry.CLOSED) return true;
            return false;
        }
    }

    /** Starts intent on pkg's window display; false when pkg has no live window or the start fails. */
    public boolean launchInWindow(String pkg, Intent intent) {
        WindowEntry e;
        synchronized (entries) {
            e = entries.get(pkg);
        }
        if (e == null) return false;
        int s = e.state();
        if (s != WindowEntry.STARTING && s != WindowEntry.SHOWN && s != WindowEntry.HIDDEN) return false;
        ActivityOptions opts = ActivityOptions.makeBasic();
        opts.setLaunchDisplayId(e.displayId);
        try {
            context.startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), opts.toBundle());
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /** Whether a task of pkg runs on one of the windows' displays. */
    public boolean isOnSecondary(String pkg) {
        List<int[]> rows = TaskSnapshot.snapshot(context).tasksByPackage.get(pkg);
        if (rows == null) return false;
        for (int[] row : rows) if (displays.has(row[0])) return true;
        return false;
    }

    WindowEntry[] snapshot() {
        synchronized (entries) {
            return entries.values().toArray(new WindowEntry[0]);
        }
    }
}
