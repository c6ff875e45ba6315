package app.dispatch;

import java.util.Comparator;

import app.crash.CrashEntry;
import app.crash.CrashGroup;

/**
 * Mode 2: crash entries newest first. Mode 3: crash groups by keeping priority (the system and this
 * app before other apps, then more repeats, then newer). Mode 4: crash groups newest first.
 */
public final class ModeComparator implements Comparator<Object> {
    public final int mode;

    public ModeComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (mode) {
            case 2:
                return Long.compare(((CrashEntry) b).time, ((CrashEntry) a).time);
            case 3: {
                CrashGroup x = (CrashGroup) a, y = (CrashGroup) b;
                int c = Integer.compare(x.latest.otherApp, y.latest.otherApp);
                if (c == 0) c = Integer.compare(y.count, x.count);
                return c != 0 ? c : Long.compare(y.latest.time, x.latest.time);
            }
            default:
                return Long.compare(((CrashGroup) b).latest.time, ((CrashGroup) a).latest.time);
        }
    }
}
