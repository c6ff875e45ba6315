package common;

import android.app.ActivityManager;
import android.os.Build;

import java.util.Collections;
import java.util.List;

/** Calls that exist only on newer Android versions. */
public final class ApiCompat {
    /** The recorded exits of pkg, newest first (API 30+); empty before that or without a manager. */
    public static List<?> exitReasons(ActivityManager am, String pkg) {
        if (am == null || Build.VERSION.SDK_INT < 30) return Collections.emptyList();
        return am.getHistoricalProcessExitReasons(pkg, 0, 0);
    }
}
