package quasanor.launcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import window.FloatingMaps;

/**
 * Hands a command to a floating map once it floats. run() polls (every 200 ms until deadline, an
 * elapsedRealtime); at the deadline the command is sent anyway. send() runs the action once.
 */
public final class FloatingSender implements Runnable {
    public final Context context;
    public final String pkg;
    public final Runnable action;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public long deadline;
    public boolean sent;

    public FloatingSender(Context ctx, String pkg, Runnable action) {
        this.context = ctx;
        this.pkg = pkg;
        this.action = action;
    }

    public void send() {
        if (sent) return;
        sent = true;
        handler.removeCallbacks(this);
        action.run();
    }

    @Override
    public void run() {
        if (sent) return;
        if (FloatingMaps.get(context).isFloating(pkg)) {
            DebugLog.add("  悬浮地图浮上来了，发");
            send();
        } else if (SystemClock.elapsedRealtime() < deadline) {
            handler.postDelayed(this, 200L);
        } else {
            DebugLog.add("  等不到悬浮地图浮上来，照发");
            send();
        }
    }
}
