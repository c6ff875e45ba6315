package app.debug.dump;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import java.util.concurrent.CopyOnWriteArrayList;

import app.dispatch.AppLog;
import app.dispatch.TaskRunner;
import shizuku.ShizukuBridge;

/** Shizuku 的状态（1–6）、「Shizuku 模式」开关，以及状态变化的监听。 */
public final class ShizukuManager {
    public static final long RESTART_WINDOW_MS = 10 * 60 * 1000L;
    public static volatile Context appContext;
    /** 状态变了就在主线程逐个跑（TaskRunner 9 / 10）。 */
    public static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    /** init 跑过，状态可信。 */
    public static volatile boolean shizukuReady;
    /** 连上以后：画中画窗口被挂起的次数、桌面回到前台的次数（桌面那边计数）。 */
    public static volatile int suspendCount;
    public static volatile int resumeCount;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        ShizukuConnection.init(appContext);
        shizukuReady = true;
        ShizukuConnection.handler.post(new TaskRunner(15));
    }

    /**
     * 1 没装 Shizuku，2 没启动，3 没给野菜授权，4 授权了、正在连服务进程，5 连上了，
     * 6 连上了但这台车机开不了真画中画。
     */
    public static int getServiceState() {
        return stateOf(appContext);
    }

    private static int stateOf(Context c) {
        if (ShizukuConnection.service != null) return ShizukuConnection.pipBlockReason != null ? 6 : 5;
        IBinder b = ShizukuBridge.binder;
        if (b == null && !installed(c)) return 1;
        if (!ShizukuBridge.isAlive()) return 2;
        if (!ShizukuBridge.checkSelfPermission()) return 3;
        return 4;
    }

    private static boolean installed(Context c) {
        try {
            return c != null && c.getPackageManager().getPackageInfo(ShizukuBridge.PACKAGE, 0) != null;
        } catch (Throwable t) {
            return false;
        }
    }

    public static String getStatusText(Context c) {
        switch (stateOf(c)) {
            case 1: return "没装 Shizuku";
            case 2: return "Shizuku 没启动";
            case 3: return "还没给野菜授权";
            case 4: return "授权了，正在连…";
            case 6: return "连上了，但开不了真画中画";
            default: return "已连上";
        }
    }

    private static SharedPreferences prefs() {
        Context c = appContext;
        return c == null ? null : c.getSharedPreferences("shizuku", Context.MODE_PRIVATE);
    }

    /** 「Shizuku 模式」开着（用户选了用 Shizuku 的画中画布局）。 */
    public static boolean isShizukuMode() {
        SharedPreferences p = prefs();
        return p != null && p.getBoolean("mode", false);
    }

    public static void setMode(Context c, boolean on) {
        c.getApplicationContext().getSharedPreferences("shizuku", Context.MODE_PRIVATE).edit().putBoolean("mode", on).apply();
        notifyStateChanged();
    }

    /** 用户为连 Shizuku 重启过桌面（noteRestart），且还没过十分钟。 */
    public static boolean wasRecentlyRestarted() {
        SharedPreferences p = prefs();
        if (p == null) return false;
        long at = p.getLong("restart_at", 0L);
        long now = System.currentTimeMillis();
        return at > 0L && now >= at && now - at < RESTART_WINDOW_MS;
    }

    /** 「重启野菜桌面」之前记一笔。 */
    public static void markRestart(Context c) {
        // commit, not apply: the process is about to go away.
        c.getApplicationContext().getSharedPreferences("shizuku", Context.MODE_PRIVATE).edit().putLong("restart_at", System.currentTimeMillis()).commit();
    }

    /** 「给野菜授权」：Shizuku 在运行就请它弹授权框（结果回来再连），否则打开 Shizuku。 */
    public static void requestPermission(Context c) {
        if (ShizukuBridge.isAlive()) {
            try {
                ShizukuBridge.requestPermission(ShizukuConnection.appCallback, c.getPackageName());
                return;
            } catch (Throwable t) {
                AppLog.warn("requestPermission: ", t, "QuasanorShizuku");
            }
        }
        Intent i = c.getPackageManager().getLaunchIntentForPackage(ShizukuBridge.PACKAGE);
        if (i != null) c.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void notifyStateChanged() {
        ShizukuConnection.handler.post(new TaskRunner(9));
    }

    /** 兼容模式（force_resizable_activities）安卓 11 起系统当场生效，更早的要重启车机。 */
    public static boolean isCompatOnBoot(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }
}
