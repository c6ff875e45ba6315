/*
 * Stand-in for Shizuku (Robolectric only): a Binder answering the IShizukuService calls ShizukuBridge makes,
 * delivered to the app's provider. Permission is refused until grant(); addUserService starts PrivService.
 * PrivService runs in-process, so the app gets the shell identity's ADD_TRUSTED_DISPLAY and INJECT_EVENTS.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import java.util.ArrayList;

import cn.elrerex.launcher.priv.PrivService;
import moe.shizuku.api.BinderContainer;
import shizuku.ShizukuBridge;
import shizuku.ShizukuProvider;

/**
 * Acts as a Shizuku service binder that can die: onTransact records each code and answers it by
 * number, and kill clears alive and calls every recipient that linkToDeath gathered, including
 * those of the PrivService it starts.
 */
public class ShizukuStandIn extends Binder {
    Context context;
    final ArrayList<DeathRecipient> deaths = new ArrayList<>();
    /** Codes the app sent; serviceBlocked: addUserService is taken, the service never comes up. */
    public final ArrayList<Integer> calls = new ArrayList<>();
    public boolean granted, alive = true, serviceBlocked;
    /** The app's IShizukuApplication; the service addUserService started. */
    public IBinder app;
    public PrivService service;

    public static ShizukuStandIn start(Context app) {
        ShizukuStandIn s = new ShizukuStandIn();
        s.context = app;
        PackageInfo shizuku = new PackageInfo();
        shizuku.packageName = ShizukuBridge.PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(shizuku);
        shadowOf((android.app.Application) app).grantPermissions("android.permission.ADD_TRUSTED_DISPLAY", "android.permission.INJECT_EVENTS");
        Bundle extras = new Bundle();
        extras.putParcelable(ShizukuProvider.EXTRA_BINDER, new BinderContainer(s));
        app.getContentResolver().call(Uri.parse("content://" + app.getPackageName() + ".shizuku"), "sendBinder", null, extras);
        return s;
    }

    /** The user allows the app: dispatchRequestPermissionResult. */
    public void grant() {
        granted = true;
        Bundle result = new Bundle();
        result.putBoolean("shizuku:request-permission-reply-allowed", true);
        Parcel d = Parcel.obtain();
        d.writeInterfaceToken("moe.shizuku.server.IShizukuApplication");
        d.writeInt(0);
        d.writeInt(1);
        result.writeToParcel(d, 0);
        send(app, 3, d);
    }

    /** Shizuku and its service die. */
    public void kill() {
        alive = false;
        for (DeathRecipient r : deaths) r.binderDied();
        deaths.clear();
    }

    static void send(IBinder to, int code, Parcel d) {
        try { if (to != null) to.transact(code, d, null, FLAG_ONEWAY); } catch (Exception e) { throw new IllegalStateException(e); }
        d.recycle();
    }

    /**
     * This returns alive, whereas android.os.Binder's pingBinder always returns true for a local
     * object.
     */
    @Override
    public boolean pingBinder() {
        return alive;
    }

    /**
     * This keeps the recipient, whereas android.os.Binder's linkToDeath does nothing for a local
     * object.
     */
    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        deaths.add(recipient);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface(ShizukuBridge.SERVICE);
        calls.add(code);
        reply.writeNoException();
        if (code == 16) reply.writeInt(granted ? 1 : 0);
        if (code == 15 && granted) grant();
        if (code == 18) app = data.readStrongBinder();
        if (code == 13) service = null;
        if (code != 12) return true;
        reply.writeInt(0);
        IBinder connection = data.readStrongBinder();
        if (serviceBlocked) return true;
        service = new PrivService(context) {
            @Override public IInterface queryLocalInterface(String descriptor) { return null; }
            @Override public void linkToDeath(DeathRecipient recipient, int flags) { deaths.add(recipient); }
        };
        Parcel d = Parcel.obtain();
        d.writeInterfaceToken("moe.shizuku.server.IShizukuServiceConnection");
        d.writeStrongBinder(service);
        send(connection, 1, d);
        return true;
    }
}
