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

/**
 * Shizuku 在本应用启动时经这个 provider（authority 包名.shizuku）call "sendBinder"，把它的 binder 装在
 * BinderContainer 里交过来；收下后登记本应用，授权过的就去连服务进程。Shizuku 退出时忘掉它。
 */
public class ShizukuProvider extends ContentProvider implements IBinder.DeathRecipient {
    public static final String EXTRA_BINDER = "moe.shizuku.privileged.api.intent.extra.BINDER";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // A living binder is kept.
        if (!"sendBinder".equals(method) || extras == null || ShizukuBridge.isAlive()) return null;
        extras.setClassLoader(BinderContainer.class.getClassLoader());
        BinderContainer c = extras.getParcelable(EXTRA_BINDER);
        if (c == null || c.binder == null) return null;
        ShizukuBridge.binder = c.binder;
        try {
            c.binder.linkToDeath(this, 0);
            ShizukuBridge.attachApplication(ShizukuConnection.appCallback, getContext().getPackageName());
        } catch (Throwable t) {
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

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
