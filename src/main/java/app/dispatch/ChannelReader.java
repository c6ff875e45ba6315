package app.dispatch;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/** Install channel: the package that installed this app, or "sideload" when none is recorded. */
public final class ChannelReader {
    public static String read(Context ctx) {
        String installer = null;
        try {
            PackageManager pm = ctx.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                installer = pm.getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName();
            } else {
                installer = pm.getInstallerPackageName(ctx.getPackageName());
            }
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException ignored) {
        }
        return installer == null || installer.isEmpty() ? "sideload" : installer;
    }
}
