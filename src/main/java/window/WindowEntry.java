package window;

import android.hardware.display.DisplayManager;
import android.view.InputDevice;
import android.view.MotionEvent;

import app.debug.dump.DisplayHost;
import app.diagnostics.InputHelper;
import app.dispatch.AppLog;
import app.dispatch.LyricCache;
import app.launcher.TaskModeStore;
import shell.IPrivService;
import shizuku.ShizukuBridge;

/**
 * One picture-in-picture window: a package shown on its own virtual display (host). The backend
 * sets {@link #state} as the window goes; state() also reports 5 once the display itself is gone.
 */
public final class WindowEntry {
    public static final int STARTING = 1, SHOWN = 2, HIDDEN = 3, CLOSED = 4, LOST = 5;
    public final Windows owner;
    public final String pkg;
    public final DisplayHost host;
    public final int displayId;
    public volatile int state = STARTING;

    /** Registers the window under pkg (replacing an older one, which is closed). */
    public WindowEntry(Windows owner, String pkg, DisplayHost host) {
        this.owner = owner;
        this.pkg = pkg;
        this.host = host;
        this.displayId = host.getDisplayId();
        WindowEntry old;
        synchronized (owner.entries) {
            old = owner.entries.put(pkg, this);
        }
        if (old != null && old != this) old.close();
    }

    public int state() {
        int s = state;
        if (s == CLOSED) return s;
        DisplayManager dm = owner.context.getSystemService(DisplayManager.class);
        return dm == null || dm.getDisplay(displayId) == null ? LOST : s;
    }

    /** Releases the display and forgets the window. */
    public void close() {
        state = CLOSED;
        synchronized (owner.entries) {
            owner.entries.remove(pkg, this);
        }
        try {
            host.release();
        } catch (Exception ignored) {
            // The display may already be gone with its service.
        }
        if (TaskModeStore.PKG.equals(pkg)) owner.taskModes.restoreTaskMode(displayId);
    }

    /** Sends a touch on the window's panel to its display through the active privileged handle. */
    public void touch(MotionEvent event) {
        LyricCache s = ShizukuBridge.getActiveService();
        if (s == null || !InputHelper.isReady()) return;
        MotionEvent e = MotionEvent.obtain(event);
        try {
            e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
            InputHelper.setDisplayIdMethod.invoke(e, displayId);
            if (s.kind == 3) InputHelper.injectEvent(owner.context, e, 0);
            else ((IPrivService) s.store).injectMotionEvent(e, 0);
        } catch (Exception ex) {
            AppLog.warn("inject: ", ex, "QuasanorWindow");
        } finally {
            e.recycle();
        }
    }
}
