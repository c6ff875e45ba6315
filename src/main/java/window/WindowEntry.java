package window;

import android.hardware.display.DisplayManager;

import app.debug.dump.DisplayHost;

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
    }
}
