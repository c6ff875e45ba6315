package window;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.session.MediaController;
import android.os.SystemClock;
import android.view.Surface;

import java.util.HashMap;
import java.util.List;

import app.debug.dump.ShizukuConnection;
import app.debug.dump.ShizukuManager;
import app.diagnostics.DeviceDiagnostics;
import app.dispatch.ActionReceiver;
import app.dispatch.AppLog;
import app.launcher.TaskModeStore;
import app.minimap.task.TaskModeController;
import app.minimap.task.TaskSnapshot;
import app.minimap.task.WindowManager;
import cn.elrerex.launcher.QuasanorApp;
import config.ConfigStore;
import quasanor.launcher.BuildInfo;
import quasanor.launcher.LauncherUtils;
import quasanor.launcher.MapState;
import quasanor.launcher.MediaSession;

/** The launcher's picture-in-picture windows: package -> window on its own virtual display. */
public final class Windows {
    public final Context context;
    public final HashMap<String, WindowEntry> entries = new HashMap<>();
    public final Displays displays = new Displays();
    /** Does the work of showing windows (task moves, bounds); see WindowManager. */
    public final WindowManager backend;
    /** The phone map's task modes (API 27 system builds); its constructor restores saved ones. */
    public final TaskModeController taskModes;
    /** 锁屏后释放画中画: the screen is off and the windows were released. */
    public boolean locked;

    public Windows(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        backend = new WindowManager(context);
        taskModes = new TaskModeController(context);
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        screen.addAction(Intent.ACTION_SCREEN_ON);
        BuildInfo.registerReceiver(context, new ActionReceiver(this, 11), screen, false);
        ShizukuManager.listeners.add(this::syncLayout);
        // Once the app has started (Shizuku state known): a PiP layout saved last time may not apply now.
        ShizukuConnection.handler.post(this::syncLayout);
    }

    /** A privileged build or Shizuku mode, and a privileged service can make windows: the home shows the PiP layout. */
    public boolean pipActive() {
        return (BuildInfo.isPrivileged() || ShizukuManager.isShizukuMode()) && backend.priority() > 0 && ShizukuConnection.pipBlockReason == null;
    }

    /** Switches the home to the layout pipActive() asks for; each layout keeps its own slots. */
    public void syncLayout() {
        ConfigStore store = QuasanorApp.instance.configs;
        boolean pip = pipActive();
        if (store.current().pipLayout == pip) return;
        if (!pip) closeAll();
        store.edit(c -> {
            config.TaskConfig[] shown = c.slots;
            c.slots = c.otherSlots.length > 0 ? c.otherSlots : shown.clone();
            c.otherSlots = shown;
            c.pipLayout = pip;
        });
    }

    /**
     * A window for pkg on a new display of the panel's size, the app started (or its running task
     * moved) there; null while the launch guard pauses windows, the screen is released or it fails.
     */
    public WindowEntry open(String pkg, int width, int height, int dpi, Surface surface) {
        if (locked || LauncherUtils.isLaunchPaused(context)) return null;
        WindowEntry e;
        try {
            e = new WindowEntry(this, pkg, backend.createDisplay(pkg, width, height, dpi, surface));
        } catch (Exception ex) {
            AppLog.warn("window " + pkg + ": ", ex, "QuasanorWindow");
            return null;
        }
        boolean map = TaskModeStore.PKG.equals(pkg);
        if (map) {
            // The phone map is lent to the window: made resizeable while it moves, 10 s at most.
            taskModes.adapting = true;
            taskModes.adaptedDisplayId = e.displayId;
            taskModes.lendUntil = SystemClock.uptimeMillis() + 10_000;
            taskModes.handler.postDelayed(taskModes.restoreTask, 10_000);
        }
        if (DeviceDiagnostics.dispatchToPackage(e.displayId, context, pkg) != 1) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(pkg);
            if (launch != null) launchInWindow(pkg, launch);
        }
        if (map) taskModes.updateAdaptation(false);
        e.state = WindowEntry.SHOWN;
        return e;
    }

    /** Home paused (false) or back (true): live windows HIDDEN or SHOWN, counted for Shizuku mode's check. */
    public void setShown(boolean shown) {
        WindowEntry[] all = snapshot();
        if (shown && pipActive()) ShizukuManager.resumeCount++;
        boolean any = false;
        for (WindowEntry e : all) {
            int s = e.state();
            if (s != WindowEntry.SHOWN && s != WindowEntry.HIDDEN) continue;
            e.state = shown ? WindowEntry.SHOWN : WindowEntry.HIDDEN;
            any = true;
        }
        if (!shown && any) ShizukuManager.suspendCount++;
    }

    /** 锁屏后释放画中画: screen off pauses the playing media and closes every window; on, the slots open again. */
    public void onScreen(boolean on) {
        QuasanorApp app = QuasanorApp.instance;
        boolean release = app != null && app.configs.current().releaseOnLock;
        locked = !on && release;
        if (!release) return;
        if (on) {
            if (MapState.home != null) MapState.home.activity.renderer.refresh();
            return;
        }
        MediaController c = app.media.current();
        if (c != null && MediaSession.isPlaying(c)) c.getTransportControls().pause();
        closeAll();
    }

    public void closeAll() {
        for (WindowEntry e : snapshot()) e.close();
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
