package common;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

import quasanor.launcher.LauncherUtils;
import quasanor.launcher.NavTarget;

/**
 * Kind 8: plain navigation (LauncherUtils.navigateToMap) when a search for a concrete place gives up.
 * Shared by the result and the timeout paths; whichever claims it first decides, the other does nothing.
 */
public final class NavFallback implements Runnable {
    public final Context context;
    public final String dest;
    public final String pkg;
    public final String shownMap;
    public final NavTarget target;
    public final int kind;
    final AtomicBoolean claimed = new AtomicBoolean();

    public NavFallback(Context ctx, String dest, String pkg, String shownMap, NavTarget target, int kind) {
        if (kind != 8) throw new IllegalArgumentException("NavFallback " + kind);
        this.context = ctx;
        this.dest = dest;
        this.pkg = pkg;
        this.shownMap = shownMap;
        this.target = target;
        this.kind = kind;
    }

    /** True for the first caller only: it now owns the outcome. */
    public boolean claim() {
        return claimed.compareAndSet(false, true);
    }

    @Override
    public void run() {
        if (claim()) navigate();
    }

    /** Plain navigation, for the path that already claimed the outcome. */
    public void navigate() {
        LauncherUtils.navigateToMap(context, dest, pkg, shownMap, "导航", target);
    }
}
