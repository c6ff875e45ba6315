/*
 * Wraps a DisplayHost made by the window backend and keeps its id and name. Each record adds
 * itself to the static list all when built and leaves it on release. The add and the remove both
 * lock the list itself, and the other calls pass straight to the wrapped host.
 */
package app.minimap.task;

import android.view.Display;
import android.view.Surface;

import java.util.ArrayList;

import app.debug.dump.DisplayHost;

/** A display the window backend made; listed in {@link #all} until released. */
public class WindowRecord implements DisplayHost {
    public static final ArrayList<WindowRecord> all = new ArrayList<>();

    public final DisplayHost host;
    public final int displayId;
    public final String name;

    public WindowRecord(DisplayHost host, String name) {
        this.host = host;
        // Read once here, so getDisplayId keeps answering from the field even after the host is
        // released.
        this.displayId = host.getDisplayId();
        this.name = name;
        synchronized (all) { all.add(this); }
    }

    @Override
    public void release() {
        // The record leaves the list before the host is freed, so if host.release throws, the
        // record is already gone from all.
        synchronized (all) { all.remove(this); }
        host.release();
    }

    @Override
    public int getDisplayId() {
        return displayId;
    }

    @Override
    public Display getDisplay() {
        return host.getDisplay();
    }

    @Override
    public void setSurface(Surface surface) {
        host.setSurface(surface);
    }

    @Override
    public void resize(int width, int height, int dpi) {
        host.resize(width, height, dpi);
    }
}
