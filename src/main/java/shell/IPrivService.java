/*
 * Defines the binder interface of the privileged service, covering virtual displays, input
 * injection, task control and diagnostics. asInterface returns the service object itself when it
 * lives in this process, and otherwise wraps the binder in Proxy. Each Proxy method writes the
 * interface token, then its arguments in a fixed order, transacts with a numeric code and reads
 * the reply; the codes and argument order must match what the service reads. Input injection and
 * exit are one-way and receive no reply.
 */
package shell;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import helper.ParcelHelper;

/** 特权服务（PrivService）的接口；Proxy 是应用这边按 PrivService.onTransact 的编号发请求的一端。 */
public interface IPrivService extends IInterface {
    /**
     * Written as the interface token on every request, and used to find a local implementation.
     */
    String DESCRIPTOR = "cn.elrerex.launcher.priv.IPrivService";

    void setBounds(int displayId, int width, int height, int density) throws RemoteException;
    void setSurface(int displayId, Surface surface) throws RemoteException;
    void releaseDisplay(int displayId) throws RemoteException;
    int createDisplay(String name, int width, int height, int dpi, Surface surface, int flags) throws RemoteException;
    void injectMotionEvent(MotionEvent event, int mode) throws RemoteException;
    void injectKeyEvent(KeyEvent event, int mode) throws RemoteException;
    String getLastError() throws RemoteException;
    boolean setFocusedTask(int taskId) throws RemoteException;
    int getVersion() throws RemoteException;
    String queryInfo(int flags) throws RemoteException;
    boolean removeTask(int taskId) throws RemoteException;
    boolean imeOnMain(int displayId) throws RemoteException;
    boolean moveTaskToDisplay(int taskId, int displayId) throws RemoteException;
    boolean lockRotation(int displayId) throws RemoteException;
    String dumpPlayers() throws RemoteException;
    String getLogLines(String filter, long since) throws RemoteException;
    String buildOrientationReport(int[] displayIds) throws RemoteException;
    boolean setEnabled(boolean enabled) throws RemoteException;
    Bundle getStats() throws RemoteException;
    ParcelFileDescriptor openEventPipe(String filter) throws RemoteException;
    String grantAppPermissions(String pkg) throws RemoteException;
    int calibrate(int[] displayIds, float x, float y, int mode) throws RemoteException;
    boolean isLockedFeature(int taskId) throws RemoteException;

    /** 同进程里拿到的就是 PrivService 本身，否则包一层 Proxy。 */
    static IPrivService asInterface(IBinder b) {
        // A null binder gives null rather than a Proxy.
        if (b == null) return null;
        IInterface local = b.queryLocalInterface(DESCRIPTOR);
        // A local object answering to DESCRIPTOR is used directly, with no parceling.
        return local instanceof IPrivService ? (IPrivService) local : new Proxy(b);
    }

    final class Proxy implements IPrivService {
        public final IBinder remote;

        public Proxy(IBinder remote) { this.remote = remote; }

        @Override public IBinder asBinder() { return remote; }

        private Parcel begin() {
            Parcel d = Parcel.obtain();
            d.writeInterfaceToken(DESCRIPTOR);
            return d;
        }

        /** Sends data and returns the reply with its exception header consumed; caller recycles it. */
        public static Parcel call(IBinder remote, int code, Parcel d) throws RemoteException {
            Parcel r = Parcel.obtain();
            try {
                remote.transact(code, d, r, 0);
                // readException rethrows any exception the remote side wrote, so callers only
                // receive replies from successful calls.
                r.readException();
                return r;
            } catch (RemoteException | RuntimeException e) {
                // On failure the reply is recycled here, because no caller will receive it.
                r.recycle();
                throw e;
            } finally {
                // The request parcel is always recycled here, so callers must not touch it after
                // passing it in.
                d.recycle();
            }
        }

        /**
         * The reply is discarded, but its exception header has already been read, so remote errors
         * still throw.
         */
        private void callVoid(int code, Parcel d) throws RemoteException { call(remote, code, d).recycle(); }

        private int callInt(int code, Parcel d) throws RemoteException {
            Parcel r = call(remote, code, d);
            // finally recycles the reply even if reading fails.
            try { return r.readInt(); } finally { r.recycle(); }
        }

        private String callString(int code, Parcel d) throws RemoteException {
            Parcel r = call(remote, code, d);
            try { return r.readString(); } finally { r.recycle(); }
        }

        /**
         * Starts a request with the token and one int, for the methods whose first argument is an
         * int.
         */
        private Parcel withInt(int v) { Parcel d = begin(); d.writeInt(v); return d; }

        /** Input events get no reply (PrivService writes none): one-way. */
        private void oneway(int code, android.os.Parcelable ev, int mode) throws RemoteException {
            Parcel d = begin();
            try {
                ParcelHelper.writeTypedObject(d, ev, 0);
                d.writeInt(mode);
                // A null reply parcel and FLAG_ONEWAY make transact return without waiting for the
                // service.
                remote.transact(code, d, null, IBinder.FLAG_ONEWAY);
            } finally { d.recycle(); }
        }

        @Override public int getVersion() throws RemoteException { return callInt(2, begin()); }
        @Override public String getLastError() throws RemoteException { return callString(3, begin()); }

        @Override public int createDisplay(String name, int width, int height, int dpi, Surface surface, int flags) throws RemoteException {
            Parcel d = begin();
            // This write order is the order the service reads: name, width, height, dpi, surface,
            // flags.
            d.writeString(name); d.writeInt(width); d.writeInt(height); d.writeInt(dpi);
            ParcelHelper.writeTypedObject(d, surface, 0);
            d.writeInt(flags);
            return callInt(4, d);
        }

        @Override public void setSurface(int displayId, Surface surface) throws RemoteException {
            Parcel d = withInt(displayId);
            ParcelHelper.writeTypedObject(d, surface, 0);
            callVoid(5, d);
        }

        @Override public void setBounds(int displayId, int width, int height, int density) throws RemoteException {
            Parcel d = withInt(displayId);
            d.writeInt(width); d.writeInt(height); d.writeInt(density);
            callVoid(6, d);
        }

        @Override public void releaseDisplay(int displayId) throws RemoteException { callVoid(7, withInt(displayId)); }
        /**
         * Motion and key events differ only in the code; both go through oneway.
         */
        @Override public void injectMotionEvent(MotionEvent event, int mode) throws RemoteException { oneway(8, event, mode); }
        @Override public void injectKeyEvent(KeyEvent event, int mode) throws RemoteException { oneway(9, event, mode); }
        /**
         * Booleans come back as ints, and any non-zero value means true.
         */
        @Override public boolean setFocusedTask(int taskId) throws RemoteException { return callInt(10, withInt(taskId)) != 0; }
        @Override public boolean isLockedFeature(int taskId) throws RemoteException { return callInt(10, withInt(taskId)) != 0; }
        @Override public boolean removeTask(int taskId) throws RemoteException { return callInt(11, withInt(taskId)) != 0; }

        @Override public Bundle getStats() throws RemoteException {
            Parcel r = call(remote, 12, begin());
            // Read back in the same ParcelHelper typed-object format used to write arguments.
            try { return ParcelHelper.readTypedObject(r, Bundle.CREATOR); } finally { r.recycle(); }
        }

        @Override public boolean lockRotation(int displayId) throws RemoteException { return callInt(13, withInt(displayId)) != 0; }

        @Override public String grantAppPermissions(String pkg) throws RemoteException {
            Parcel d = begin(); d.writeString(pkg);
            return callString(14, d);
        }

        @Override public String queryInfo(int flags) throws RemoteException { return callString(15, withInt(flags)); }

        @Override public ParcelFileDescriptor openEventPipe(String filter) throws RemoteException {
            Parcel d = begin(); d.writeString(filter);
            Parcel r = call(remote, 16, d);
            // The descriptor is read before the reply is recycled.
            try { return ParcelHelper.readTypedObject(r, ParcelFileDescriptor.CREATOR); } finally { r.recycle(); }
        }

        @Override public String buildOrientationReport(int[] displayIds) throws RemoteException {
            Parcel d = begin(); d.writeIntArray(displayIds);
            return callString(17, d);
        }

        /**
         * The flag is sent as 1 or 0.
         */
        @Override public boolean setEnabled(boolean enabled) throws RemoteException { return callInt(18, withInt(enabled ? 1 : 0)) != 0; }
        @Override public String dumpPlayers() throws RemoteException { return callString(19, begin()); }

        @Override public int calibrate(int[] displayIds, float x, float y, int mode) throws RemoteException {
            Parcel d = begin();
            d.writeIntArray(displayIds); d.writeFloat(x); d.writeFloat(y); d.writeInt(mode);
            return callInt(20, d);
        }

        @Override public String getLogLines(String filter, long since) throws RemoteException {
            // since is sent as a long after the filter string.
            Parcel d = begin(); d.writeString(filter); d.writeLong(since);
            return callString(21, d);
        }

        @Override public boolean moveTaskToDisplay(int taskId, int displayId) throws RemoteException {
            Parcel d = withInt(taskId); d.writeInt(displayId);
            return callInt(22, d) != 0;
        }

        @Override public boolean imeOnMain(int displayId) throws RemoteException {
            // A constant 1 follows the display id in the request.
            Parcel d = withInt(displayId); d.writeInt(1);
            return callInt(23, d) != 0;
        }

        /** 放掉全部虚拟屏并结束服务进程；同一进程里的服务不能这样停（会带走本进程）。 */
        public void exit() {
            // A local Binder means the service shares this process, so exit returns without
            // sending anything.
            if (remote instanceof Binder) return;
            Parcel d = begin();
            // Sent one-way with no reply, and any Throwable from the transaction is ignored.
            try { remote.transact(16777115, d, null, IBinder.FLAG_ONEWAY); }
            catch (Throwable ignored) { }
            finally { d.recycle(); }
        }
    }
}
