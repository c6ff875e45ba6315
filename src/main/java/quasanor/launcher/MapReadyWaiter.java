/*
 * Holds back one action until a ready broadcast arrives, or gives up when run() fires first.
 * Either way finish() marks it done, cancels the other path and unregisters, so the action runs at
 * most once and only on a ready signal.
 */
package quasanor.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action once the Amap car edition says it is ready (10019, EXTRA_STATE 1 = started up,
 * 3 = in the foreground). run() is the 8 s timeout: stop waiting.
 */
public final class MapReadyWaiter extends BroadcastReceiver implements Runnable {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable action;
    public boolean done;

    public MapReadyWaiter(Context ctx, Runnable action) {
        this.context = ctx;
        this.action = action;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (done || intent.getIntExtra("KEY_TYPE", 0) != 10019) return;
        int state = intent.getIntExtra("EXTRA_STATE", -1);
        // Other states of the same broadcast leave the wait open.
        if (state != 1 && state != 3) return;
        finish();
        DebugLog.add("  地图说准备好了，发");
        // Runs after finish(), so an exception here still leaves the receiver unregistered and the
        // timeout cancelled.
        action.run();
    }

    @Override
    public void run() {
        if (done) return;
        finish();
        DebugLog.add("  8 秒没等到地图说准备好");
    }

    void finish() {
        done = true;
        handler.removeCallbacks(this);
        try {
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
