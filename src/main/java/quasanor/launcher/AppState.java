/*
 * Holds two shared Handlers: one on the main looper, and one on a background HandlerThread that
 * the static block starts when the class loads. It also checks a stored per-build volume lock.
 */
package quasanor.launcher;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/** 全应用共用的 Handler：主线程一个，后台一个（车机音量等慢操作在这上面做）。 */
public class AppState {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Handler handler;

    static {
        // The thread is started before getLooper, which would otherwise wait for a looper that
        // never comes.
        HandlerThread t = new HandlerThread("quasanor-bg");
        t.start();
        handler = new Handler(t.getLooper());
    }

    /** 这套系统（按指纹）记下过系统音量调不动。 */
    public static boolean isSystemVolumeLocked(Context ctx) {
        // The lock only counts while the stored fingerprint matches the current Build.FINGERPRINT.
        // A system update that changes the fingerprint makes it stop applying.
        return Build.FINGERPRINT.equals(ctx.getApplicationContext()
                .getSharedPreferences("car_volume", Context.MODE_PRIVATE).getString("locked_fp", ""));
    }
}
