/*
 * Holds the binder Shizuku delivers in a volatile static and sends raw Parcel transactions on it.
 * begin writes the interface token, and most calls then add a callback binder, the int 1 and an
 * argument Bundle before IPrivService.Proxy.call sends them under a numeric code. ShizukuProvider
 * sets and clears binder, and most methods copy it to a local first so that a concurrent clear
 * cannot null it mid-call.
 */
package shizuku;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.debug.dump.ShizukuConnection;
import app.debug.dump.ShizukuManager;
import app.dispatch.LyricCache;
import quasanor.launcher.BuildInfo;
import shell.IPrivService;

/**
 * Talks to what Shizuku hands over: its service binder (moe.shizuku.server.IShizukuService, codes =
 * FIRST_CALL_TRANSACTION + the AIDL ids), which ShizukuProvider receives. Without Shizuku running the binder is null.
 */
public final class ShizukuBridge {
    public static final String PACKAGE = "moe.shizuku.privileged.api";
    public static final String SERVICE = "moe.shizuku.server.IShizukuService";
    /** Shizuku 交过来的 binder；没装、没启动时为 null。 */
    public static volatile IBinder binder;

    /** 当前能用的特权服务：本应用自己有特权时 kind 3（Context），否则连着的 Shizuku 服务（kind 1），都没有为 null。 */
    public static LyricCache getActiveService() {
        Context c = ShizukuManager.appContext;
        // Before appContext is set, even a privileged build falls through to the Shizuku service.
        if (c != null && BuildInfo.isPrivileged()) return new LyricCache(c, 3);
        IPrivService s = ShizukuConnection.service;
        return s != null ? new LyricCache(s, 1) : null;
    }

    public static boolean isAvailable() {
        // Only checks that a route exists, not that the Shizuku service's binder is alive;
        // PrivilegeCheck does that.
        return getActiveService() != null;
    }

    public static boolean isAlive() {
        IBinder b = binder;
        try { return b != null && b.pingBinder(); } catch (Throwable t) { return false; }
    }

    /** Shizuku 有没有给本应用授权（checkSelfPermission）。 */
    public static boolean checkSelfPermission() {
        IBinder b = binder;
        if (b == null) return false;
        try {
            // The request is the interface token alone, and the reply's first int is nonzero when
            // permission is granted.
            Parcel r = IPrivService.Proxy.call(b, 16, begin());
            try { return r.readInt() != 0; } finally { r.recycle(); }
        } catch (Throwable t) {
            return false;
        }
    }

    /** 请 Shizuku 以 shell 身份起 PrivService（addUserService），连上后回调 conn。 */
    public static void bindUserService(IBinder conn, Context ctx, String name) throws RemoteException {
        IBinder b = binder;
        if (b == null) throw new RemoteException("Shizuku 没在运行");
        Bundle args = args(ctx, name);
        // Besides component and tag, these extras ask for a non-debuggable daemon in a process
        // named priv, carrying the installed version code.
        args.putBoolean("shizuku:user-service-arg-debuggable", false);
        args.putInt("shizuku:user-service-arg-version-code", versionCode(ctx));
        args.putBoolean("shizuku:user-service-arg-daemon", true);
        args.putBoolean("shizuku:user-service-arg-use-32-bit-app-process", false);
        args.putString("shizuku:user-service-arg-process-name", "priv");
        Parcel d = begin();
        d.writeStrongBinder(conn);
        // The int 1 marks the following Bundle as present, the way AIDL writes a non-null
        // parcelable.
        d.writeInt(1);
        args.writeToParcel(d, 0);
        Parcel r = IPrivService.Proxy.call(b, 12, d);
        try {
            int code = r.readInt();
            // A nonzero first int in the reply becomes a RemoteException carrying that code.
            if (code != 0) throw new RemoteException("addUserService 返回 " + code);
        } finally {
            r.recycle();
        }
    }

    /** 向 Shizuku 登记本应用（attachApplication，回调 app，授权结果从这里回来）。 */
    public static void attachApplication(IBinder app, String pkg) throws RemoteException {
        IBinder b = binder;
        if (b == null) throw new RemoteException("Shizuku 没在运行");
        Bundle args = new Bundle();
        args.putInt("shizuku:attach-api-version", 13);
        args.putString("shizuku:attach-package-name", pkg);
        Parcel d = begin();
        d.writeStrongBinder(app);
        d.writeInt(1);
        args.writeToParcel(d, 0);
        IPrivService.Proxy.call(b, 18, d).recycle();
    }

    /** 登记本应用，再请 Shizuku 弹授权框（requestPermission）。 */
    public static void requestPermission(IBinder app, String pkg) throws RemoteException {
        // This throws when binder is null, so no permission request is sent in that case.
        attachApplication(app, pkg);
        Parcel d = begin();
        d.writeInt(1);
        IPrivService.Proxy.call(binder, 15, d).recycle();
    }

    /** 停掉名为 name 的用户服务：连着的先让它退出，再请 Shizuku 移除（removeUserService）。 */
    public static void unbindUserService(String name) throws RemoteException {
        IPrivService s = ShizukuConnection.service;
        // Only a Proxy, that is a remote service, is told to exit; any other IPrivService stays in
        // ShizukuConnection.service.
        if (s instanceof IPrivService.Proxy) {
            // A connected service releases its displays and exits before Shizuku forgets it.
            ShizukuConnection.service = null;
            ((IPrivService.Proxy) s).exit();
        }
        IBinder b = binder;
        Context c = ShizukuManager.appContext;
        // Without binder or app context the removal is skipped quietly, after any exit above has
        // already happened.
        if (b == null || c == null) return;
        Bundle args = args(c, name);
        args.putBoolean("shizuku:user-service-remove", true);
        Parcel d = begin();
        d.writeStrongBinder(null);
        d.writeInt(1);
        args.writeToParcel(d, 0);
        IPrivService.Proxy.call(b, 13, d).recycle();
    }

    /**
     * The same name fills both the component class and the tag, so bind and remove calls with one
     * name describe one service.
     */
    private static Bundle args(Context ctx, String name) {
        Bundle args = new Bundle();
        args.putParcelable("shizuku:user-service-arg-component", new ComponentName(ctx.getPackageName(), name));
        args.putString("shizuku:user-service-arg-tag", name);
        return args;
    }

    private static int versionCode(Context ctx) {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; }
        catch (Throwable t) { return 1; }
    }

    private static Parcel begin() {
        Parcel d = Parcel.obtain();
        d.writeInterfaceToken(SERVICE);
        return d;
    }
}
