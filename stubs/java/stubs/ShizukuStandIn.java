/*
 * Stand-in for Shizuku (moe.shizuku.privileged.api), a host program that is not rebuilt; Robolectric only.
 * A Binder answering, from what the caller sends, the IShizukuService calls ShizukuBridge makes: ping,
 * checkSelfPermission (refused until the run calls grant), attachApplication, requestPermission (answered
 * through the app's IShizukuApplication when the run grants), addUserService (starts the project's
 * PrivService in this process and hands it to the app's IShizukuServiceConnection, as from another process)
 * and removeUserService. start installs Shizuku's package and hands the binder to the app's provider the
 * way Shizuku does; kill ends it and its user service (pings fail, death recipients fire).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;

import cn.elrerex.launcher.priv.PrivService;
import moe.shizuku.api.BinderContainer;
import shizuku.ShizukuBridge;
import shizuku.ShizukuProvider;

public class ShizukuStandIn extends Binder {
    final Context context;
    final ArrayList<DeathRecipient> deaths = new ArrayList<>();
    public boolean granted, alive = true;
    /** The codes the app sent; serviceBlocked: addUserService is accepted but the service never comes up. */
    public final ArrayList<Integer> calls = new ArrayList<>();
    public boolean serviceBlocked;
    /** The app's IShizukuApplication (attachApplication) and its last permission request code. */
    public IBinder app;
    int requestCode;
    /** The user service addUserService started; null once removed. */
    public PrivService service;

    ShizukuStandIn(Context context) {
        this.context = context;
    }

    public static ShizukuStandIn start(Context app) {
        ShizukuStandIn s = new ShizukuStandIn(app);
        PackageInfo shizuku = new PackageInfo();
        shizuku.packageName = ShizukuBridge.PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(shizuku);
        Bundle extras = new Bundle();
        extras.putParcelable(ShizukuProvider.EXTRA_BINDER, new BinderContainer(s));
        app.getContentResolver().call(Uri.parse("content://" + app.getPackageName() + ".shizuku"), "sendBinder", null, extras);
        return s;
    }

    /** The user allows the app; an attached app hears it (dispatchRequestPermissionResult). */
    public void grant() throws RemoteException {
        granted = true;
        if (app == null) return;
        Bundle result = new Bundle();
        result.putBoolean("shizuku:request-permission-reply-allowed", true);
        Parcel d = Parcel.obtain();
        d.writeInterfaceToken("moe.shizuku.server.IShizukuApplication");
        d.writeInt(requestCode);
        d.writeInt(1);
        result.writeToParcel(d, 0);
        app.transact(3, d, null, FLAG_ONEWAY);
        d.recycle();
    }

    public void kill() {
        alive = false;
        service = null;
        for (DeathRecipient r : new ArrayList<>(deaths)) r.binderDied();
        deaths.clear();
    }

    @Override
    public boolean pingBinder() {
        return alive;
    }

    @Override
    public void linkToDeath(DeathRecipient recipient, int flags) {
        deaths.add(recipient);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (!alive) throw new DeadObjectException();
        if (code < 12 || code > 18) return super.onTransact(code, data, reply, flags);
        data.enforceInterface(ShizukuBridge.SERVICE);
        calls.add(code);
        IBinder caller = code == 15 || code == 16 ? null : data.readStrongBinder();
        if (code == 12 && !granted) {
            reply.writeException(new SecurityException("not granted"));
            return true;
        }
        reply.writeNoException();
        if (code == 16) reply.writeInt(granted ? 1 : 0);
        if (code == 18) app = caller;
        if (code == 13) service = null;
        if (code == 15) {
            requestCode = data.readInt();
            if (granted) grant();
        }
        if (code == 12) reply.writeInt(0);
        if (code == 12 && !serviceBlocked) {
            service = new PrivService(context) {
                @Override public IInterface queryLocalInterface(String descriptor) { return null; }
                @Override public void linkToDeath(DeathRecipient recipient, int flags) { deaths.add(recipient); }
            };
            Parcel d = Parcel.obtain();
            d.writeInterfaceToken("moe.shizuku.server.IShizukuServiceConnection");
            d.writeStrongBinder(service);
            caller.transact(1, d, null, FLAG_ONEWAY);
            d.recycle();
        }
        return true;
    }
}
