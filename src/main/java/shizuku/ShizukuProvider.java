/*
 * Receives Shizuku's binder through a ContentProvider call. On "sendBinder" it unpacks the
 * BinderContainer, stores the binder in ShizukuBridge.binder, links to its death and attaches the
 * app, then announces the state change and posts a reconnect. binderDied clears the binder, so
 * isAlive turns false and the next delivery is accepted. The remaining provider methods serve no
 * data.
 */
package shizuku;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import app.debug.dump.ShizukuConnection;
import app.debug.dump.ShizukuManager;
import app.dispatch.AppLog;
import moe.shizuku.api.BinderContainer;

/** Shizuku calls "sendBinder" here (authority: package + ".shizuku") with its binder in a BinderContainer. */
public class ShizukuProvider extends ContentProvider implements IBinder.DeathRecipient {
    public static final String EXTRA_BINDER = "moe.shizuku.privileged.api.intent.extra.BINDER";

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // A living binder is kept.
        if (!"sendBinder".equals(method) || extras == null || ShizukuBridge.isAlive()) return null;
        extras.setClassLoader(BinderContainer.class.getClassLoader());
        BinderContainer c = extras.getParcelable(EXTRA_BINDER);
        if (c == null || c.binder == null) return null;
        // The binder is stored before attaching because attachApplication reads
        // ShizukuBridge.binder.
        ShizukuBridge.binder = c.binder;
        try {
            c.binder.linkToDeath(this, 0);
            // Registered, the app hears when the user allows it; one already allowed binds now.
            ShizukuBridge.attachApplication(ShizukuConnection.appCallback, getContext().getPackageName());
        } catch (Throwable t) {
            // A failure is only logged; the binder stays stored and the state change is still
            // announced.
            AppLog.warn("sendBinder: ", t, "QuasanorShizuku");
        }
        ShizukuManager.notifyStateChanged();
        ShizukuConnection.handler.post(ShizukuConnection.reconnectTask);
        return new Bundle();
    }

    @Override
    public void binderDied() {
        ShizukuBridge.binder = null;
        ShizukuManager.notifyStateChanged();
    }

    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
}
