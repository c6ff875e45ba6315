/*
 * Ends the wait for one go-home or go-to-company request in whichever way comes first: the
 * matching navigation-started broadcast in onReceive, or run() when the timeout fires. Both paths
 * go through finish(), which sets done, cancels the pending run on handler and unregisters the
 * receiver, so only one outcome is ever logged.
 */
package quasanor.launcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Watches the 10040 "go home / to the company" command: Amap reports navigation started (10019,
 * EXTRA_STATE 8). run() is the 10 s timeout: no start means Amap has no such address saved.
 */
public final class HomeCompanyReceiver extends BroadcastReceiver implements Runnable {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final boolean home;
    /**
     * Set only by finish(); once true, onReceive and run both return at once.
     */
    public boolean done;

    public HomeCompanyReceiver(Context ctx, boolean home) {
        this.context = ctx;
        this.home = home;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any other broadcast on the same action, or a state other than 8, is ignored and leaves
        // the timeout pending.
        if (done || intent.getIntExtra("KEY_TYPE", 0) != 10019 || intent.getIntExtra("EXTRA_STATE", -1) != 8) return;
        finish();
        DebugLog.add("  高德开始导航去" + (home ? "家" : "公司") + "了");
    }

    @Override
    public void run() {
        if (done) return;
        finish();
        String where = home ? "家" : "公司";
        DebugLog.add("  10 秒没见高德开导去" + where);
        Toast.makeText(context, "高德没开始导航：可能还没在高德里设置" + where + "的地址", Toast.LENGTH_LONG).show();
    }

    void finish() {
        done = true;
        // Cancels the timeout when the broadcast wins; harmless when run itself is the caller.
        handler.removeCallbacks(this);
        try {
            // Throws IllegalArgumentException when the receiver is no longer registered; it is
            // swallowed so a second finish cannot crash.
            context.unregisterReceiver(this);
        } catch (IllegalArgumentException ignored) {
        }
    }
}
