package quasanor.launcher;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;

import cn.elrerex.launcher.QuasanorApp;
import common.HomeRef;
import window.WindowEntry;
import window.Windows;

/** What the desktop shows of maps: the home activity while it lives, and maps in windows. */
public final class MapState {
    /** Set by HomeActivity while it exists, null otherwise. */
    public static volatile HomeRef home;

    /** The map shown in a desktop window right now; null when none. */
    public static String shownMap() {
        QuasanorApp app = QuasanorApp.instance;
        if (app == null || !app.ready || app.windows == null) return null;
        WindowEntry[] all;
        synchronized (app.windows.entries) {
            all = app.windows.entries.values().toArray(new WindowEntry[0]);
        }
        for (WindowEntry e : all) {
            if (e.state() == WindowEntry.SHOWN && LauncherUtils.isMapApp(app, e.pkg)) return e.pkg;
        }
        return null;
    }

    /** pkg has a live desktop window (starting, shown or hidden behind a page). */
    public static boolean isInWindow(String pkg) {
        QuasanorApp app = QuasanorApp.instance;
        Windows w = app == null ? null : app.windows;
        if (w == null || pkg == null) return false;
        WindowEntry e;
        synchronized (w.entries) {
            e = w.entries.get(pkg);
        }
        if (e == null) return false;
        int s = e.state();
        return s == WindowEntry.STARTING || s == WindowEntry.SHOWN || s == WindowEntry.HIDDEN;
    }

    /**
     * Opens what on displayId: "home" = this launcher's home screen, otherwise the app pkg.
     * reason, when given, goes to the debug log.
     */
    public static void open(Context ctx, String what, String pkg, int displayId, String reason) {
        if (!"home".equals(what) && LauncherUtils.hasUserId(pkg)) {
            if (reason != null && !reason.isEmpty()) DebugLog.add("  " + reason);
            LauncherUtils.launchCloneOnDisplay(displayId, ctx, pkg);
            return;
        }
        Intent intent = "home".equals(what)
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(ctx.getPackageName())
                : ctx.getPackageManager().getLaunchIntentForPackage(LauncherUtils.stripUserSuffix(pkg));
        if (reason != null && !reason.isEmpty()) DebugLog.add("  " + reason);
        if (intent == null) return;
        ActivityOptions opts = ActivityOptions.makeBasic();
        opts.setLaunchDisplayId(displayId);
        try {
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), opts.toBundle());
        } catch (RuntimeException e) {
            CrashLog.report("MapState.open", e);
        }
    }
}
