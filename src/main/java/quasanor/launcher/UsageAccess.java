/*
 * Reports whether usage-stats access is granted by reading the app-op for this app's own uid and
 * package; if the op is left at its default, the PACKAGE_USAGE_STATS permission check decides
 * instead.
 */
package quasanor.launcher;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/** 「使用情况访问」有没有给：看 AppOps 的 GET_USAGE_STATS。 */
public final class UsageAccess {
    public static boolean isGranted(Context ctx) {
        AppOpsManager ops = ctx.getSystemService(AppOpsManager.class);
        if (ops == null) return false;
        int mode = ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.getPackageName());
        if (mode == AppOpsManager.MODE_DEFAULT) {
            return ctx.checkSelfPermission("android.permission.PACKAGE_USAGE_STATS") == PackageManager.PERMISSION_GRANTED;
        }
        // Any mode other than MODE_ALLOWED, such as ignored or errored, counts as not granted.
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
