package window;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;

import app.minimap.task.MapCoordinates;
import quasanor.launcher.BuildInfo;

/** Which floating maps (maps the home map slot floats over the desktop) are installed and usable. */
public final class FloatingMaps {
    static final List<String> ALL = Arrays.asList("com.autonavi.amapautolite", "com.autonavi.amapauto");
    static FloatingMaps instance;
    public final Context context;
    /** A floating map was brought up since the head unit last booted. */
    public boolean launchedThisBoot;

    FloatingMaps(Context ctx) {
        context = ctx;
    }

    public static synchronized FloatingMaps get(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (instance == null || instance.context != (app != null ? app : ctx)) instance = new FloatingMaps(app != null ? app : ctx);
        // Boot time in wall-clock ms; a stored one within 10 s of it is the same boot.
        long bootAt = instance.prefs().getLong("bootAt", 0L);
        instance.launchedThisBoot = Math.abs(bootAt - bootTime()) < 10000L;
        return instance;
    }

    /** The floating maps in order of preference. */
    public static List<String> all() {
        return ALL;
    }

    public static boolean isFloatingMap(String pkg) {
        return pkg != null && ALL.contains(pkg);
    }

    /** Installed, enabled and startable. */
    public boolean isAvailable(String pkg) {
        if (pkg == null) return false;
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            return ai.enabled && pm.getLaunchIntentForPackage(pkg) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The floating map window of pkg is on screen now: its slot is laid out and the map is running. */
    public boolean isFloating(String pkg) {
        MapCoordinates m = MapCoordinates.instance;
        return m != null && pkg != null && pkg.equals(m.mapPackage) && m.isShowing() && m.isRunning(pkg);
    }

    /** Starts the floating map the way the map slot's "open" does, and remembers it for this boot. */
    public void bringUp(String pkg) {
        if (BuildInfo.launch(context, pkg)) {
            launchedThisBoot = true;
            prefs().edit().putLong("bootAt", bootTime()).apply();
        }
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences("floating_maps", Context.MODE_PRIVATE);
    }

    static long bootTime() {
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }
}
