package app.debug.dump;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;

import app.dispatch.AppLog;
import app.dispatch.TaskRunner;
import cn.elrerex.launcher.priv.PrivService;
import shell.IPrivService;
import shizuku.ShizukuBridge;

/** 和 Shizuku 里那个 PrivService 用户服务的连接：发起绑定、20 秒超时、断了重连。 */
public final class ShizukuConnection {
    /** 试建虚拟屏用的标志：PUBLIC | OWN_CONTENT_ONLY | SUPPORTS_TOUCH | DESTROY_CONTENT_ON_REMOVAL | TRUSTED。 */
    public static final int DISPLAY_FLAGS = 1 | 8 | 64 | 256 | 1024;
    public static final String userServiceName = PrivService.class.getName();
    public static final Handler handler = new Handler(Looper.getMainLooper());
    public static final TaskRunner bindTimeoutTask = new TaskRunner(11);
    public static final TaskRunner reconnectTask = new TaskRunner(14);
    /** Shizuku 的回调（IShizukuServiceConnection），也是服务进程的死亡通知。 */
    public static final Callback callback = new Callback(0);
    /** 本应用在 Shizuku 那边的登记（IShizukuApplication），收授权结果。 */
    public static final Callback appCallback = new Callback(1);

    public static Context appContext;
    public static volatile IPrivService service;
    public static volatile boolean isBinding;
    /** 「连不上」的提示已经出过一次。 */
    public static boolean noticeShown;
    /** 最近一次没连上的原因；连上后清空。 */
    public static volatile String lastError;
    /** 连上了但开不了真画中画的原因（服务 queryInfo 的「×」项）。 */
    public static volatile String pipBlockReason;
    /** 连上后服务提醒的注意事项（queryInfo 的「!」项）。 */
    public static volatile String infoText;
    /** 这一轮第一次发起绑定的时刻（uptimeMillis）；连上后归 0。 */
    public static long firstBindTime;

    public static void init(Context app) {
        appContext = app;
        handler.postDelayed(new TaskRunner(12), 15000L);
        handler.post(reconnectTask);
    }

    /** Shizuku 在运行且给了授权。 */
    public static boolean isServiceAlive() {
        return ShizukuBridge.isAlive() && ShizukuBridge.checkSelfPermission();
    }

    public static synchronized void bindUserService() {
        IBinder b = ShizukuBridge.binder;
        if (service != null || isBinding || b == null || appContext == null) return;
        if (firstBindTime == 0L) firstBindTime = SystemClock.uptimeMillis();
        isBinding = true;
        handler.postDelayed(bindTimeoutTask, 20000L);
        try {
            ShizukuBridge.bindUserService(callback, appContext, userServiceName);
        } catch (Throwable t) {
            AppLog.warn("addUserService: ", t, "QuasanorShizuku");
            isBinding = false;
            handler.removeCallbacks(bindTimeoutTask);
            lastError = "Shizuku 没答应起野菜的服务进程（" + t.getMessage() + "）";
            scheduleReconnect();
        }
        ShizukuManager.notifyStateChanged();
    }

    public static void scheduleReconnect() {
        handler.removeCallbacks(reconnectTask);
        handler.postDelayed(reconnectTask, 10000L);
    }

    static void onConnected(IBinder b) {
        IPrivService s = IPrivService.asInterface(b);
        String info;
        try {
            info = s.queryInfo(DISPLAY_FLAGS);
        } catch (Throwable t) {
            info = "×问服务进程出错：" + t;
        }
        try {
            b.linkToDeath(callback, 0);
        } catch (Throwable t) {
            AppLog.warn("linkToDeath: ", t, "QuasanorShizuku");
        }
        synchronized (ShizukuConnection.class) {
            handler.removeCallbacks(bindTimeoutTask);
            isBinding = false;
            lastError = null;
            firstBindTime = 0L;
            boolean fatal = info != null && info.startsWith("×");
            pipBlockReason = fatal ? info.substring(1).trim() : null;
            infoText = !fatal && info != null && !info.trim().isEmpty() ? info.replace("!", "").trim() : null;
            ShizukuManager.suspendCount = 0;
            ShizukuManager.resumeCount = 0;
            service = s;
        }
        appContext.getSharedPreferences("shizuku", Context.MODE_PRIVATE).edit().putBoolean("granted_once", true).apply();
        ShizukuManager.notifyStateChanged();
    }

    static void onServiceDied() {
        synchronized (ShizukuConnection.class) {
            if (service == null) return;
            service = null;
            pipBlockReason = null;
            infoText = null;
            lastError = "野菜的服务进程退出了，正在重连";
        }
        handler.post(new TaskRunner(10));
        scheduleReconnect();
    }

    /**
     * kind 0 IShizukuServiceConnection: 1 connected(IBinder), 2 died(). kind 1 IShizukuApplication:
     * 2 bindApplication, 3 dispatchRequestPermissionResult. All one-way.
     */
    public static final class Callback extends Binder implements IBinder.DeathRecipient {
        public final int kind;
        public final String descriptor;

        Callback(int kind) {
            this.kind = kind;
            this.descriptor = kind == 0 ? "moe.shizuku.server.IShizukuServiceConnection" : "moe.shizuku.server.IShizukuApplication";
            attachInterface(null, descriptor);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            if (code < 1 || code > 3) return false;
            data.enforceInterface(descriptor);
            if (kind == 1) {
                // Permission answered (or the app attached): redraw, and bind now if it was allowed.
                if (code == 3) {
                    ShizukuManager.notifyStateChanged();
                    handler.post(reconnectTask);
                }
            } else if (code == 1) {
                IBinder b = data.readStrongBinder();
                if (b != null) onConnected(b);
            } else if (code == 2) {
                handler.post(new TaskRunner(13));
                onServiceDied();
                // A service that dies before it ever connected is retried too.
                scheduleReconnect();
            }
            return true;
        }

        @Override
        public void binderDied() {
            onServiceDied();
        }
    }
}
