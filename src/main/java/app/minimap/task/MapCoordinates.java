package app.minimap.task;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.SystemClock;

import java.util.List;

import cn.elrerex.launcher.QuasanorApp;
import quasanor.launcher.MapCommand;
import minimap.FloatLog;
import window.FloatingMaps;

/**
 * The floating map's window: where the home map slot wants it (bounds), whether it should show,
 * whether another window covers it, and the resend/relaunch upkeep of TaskRunner 28.
 */
public class MapCoordinates {
    /** KEY_TYPE of the map's window command (MapCommand; this value is this app's assumption). */
    public static final int KEY_TYPE_BOUNDS = 10200;

    public static MapCoordinates instance;
    /** Last coordinates sent per screen orientation (kept across starts). */
    public static String landscape, portrait;

    static {
        Context app = QuasanorApp.instance;
        if (app != null) {
            SharedPreferences p = app.getSharedPreferences("floating_map", Context.MODE_PRIVATE);
            landscape = p.getString("land", null);
            portrait = p.getString("port", null);
        }
    }

    public final Context context;
    public final Rect bounds = new Rect();
    /** Bounds waiting to be sent; null once sent. */
    public Rect pendingBounds;
    public String mapPackage;
    public boolean showing, covered;
    /** Resends allowed: set when the map is seen in its place. */
    public boolean armed;
    public int resendCount, relaunchCount;
    public long lastSentTime, lastResendTime;

    MapCoordinates(Context ctx) {
        context = ctx;
    }

    public static synchronized MapCoordinates get(Context ctx) {
        if (instance == null) instance = new MapCoordinates(ctx.getApplicationContext());
        return instance;
    }

    /** The map slot shows pkg at r (screen coordinates); a null or empty r hides it. */
    public void show(String pkg, Rect r) {
        if (r == null || r.isEmpty()) { hide(); return; }
        boolean moved = !pkg.equals(mapPackage) || !r.equals(bounds) || !showing;
        mapPackage = pkg;
        bounds.set(r);
        showing = true;
        if (!moved) return;
        armed = true;
        resendCount = 0;
        pendingBounds = new Rect(r);
        sendBounds(false);
    }

    public void hide() {
        if (!showing) return;
        showing = false;
        setCovered(false);
        pendingBounds = null;
        if (mapPackage != null) context.sendBroadcast(MapCommand.command(mapPackage, KEY_TYPE_BOUNDS).putExtra("show", false));
    }

    public boolean isShowing() {
        return showing && mapPackage != null;
    }

    public void setCovered(boolean c) {
        if (covered == c) return;
        covered = c;
        FloatLog.log(c ? "悬浮地图被别的窗口挡住了" : "悬浮地图没被挡了");
    }

    /** Sends pendingBounds (else bounds) to the map and remembers them for this orientation. */
    public void sendBounds(boolean resend) {
        Rect r = pendingBounds != null ? pendingBounds : bounds;
        if (mapPackage == null || r.isEmpty()) return;
        context.sendBroadcast(MapCommand.command(mapPackage, KEY_TYPE_BOUNDS).putExtra("show", true).putExtra("x", r.left).putExtra("y", r.top)
                .putExtra("width", r.width()).putExtra("height", r.height()));
        lastSentTime = SystemClock.uptimeMillis();
        pendingBounds = null;
        String text = WindowStats.formatRect(r.left, r.top, r.right, r.bottom);
        boolean land = context.getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_PORTRAIT;
        if (land) landscape = text; else portrait = text;
        prefs().edit().putString(land ? "land" : "port", text).apply();
        if (resend) FloatLog.log("补发悬浮地图坐标 " + text);
    }

    /** pkg has a running process or task. */
    public boolean isRunning(String pkg) {
        if (pkg == null) return false;
        try {
            List<ActivityManager.RunningAppProcessInfo> ps =
                    context.getSystemService(ActivityManager.class).getRunningAppProcesses();
            if (ps != null) for (ActivityManager.RunningAppProcessInfo p : ps)
                if (p.pkgList != null) for (String n : p.pkgList) if (pkg.equals(n)) return true;
        } catch (RuntimeException ignored) {}
        return TaskSnapshot.snapshot(context).tasksByPackage.containsKey(pkg);
    }

    /** Starts the map again; its bounds go out with the next upkeep pass. */
    public void relaunch(String pkg) {
        pendingBounds = new Rect(bounds);
        FloatingMaps.get(context).bringUp(pkg);
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences("floating_map", Context.MODE_PRIVATE);
    }
}
