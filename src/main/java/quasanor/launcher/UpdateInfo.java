package quasanor.launcher;

import android.content.Context;
import android.content.pm.PackageManager;

import cn.elrerex.launcher.QuasanorApp;

/** One update document (latest.json / beta.json) as LauncherUtils.fetchUpdateInfo reads it. */
public final class UpdateInfo {
    /** The version code this build carries (as FeedbackTask and PrivService report it). */
    static final long BUILT_VERSION_CODE = 131L;
    public String versionName;
    public long versionCode;
    public String sha256;
    public String apkUrl;
    public String packageName;
    public String changelog;
    public long fileSize;
    public long minVersionCode;
    /** The stable channel's code, also when this is a newer beta. */
    public long stableVersionCode;
    public boolean beta;

    /** Newer than the installed version. */
    public boolean isNewer() {
        return versionCode > installedVersionCode();
    }

    /** The installed version code, read from the package manager when the app runs; else the built one. */
    static long installedVersionCode() {
        Context ctx = QuasanorApp.instance;
        if (ctx == null) return BUILT_VERSION_CODE;
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return BUILT_VERSION_CODE;
        }
    }
}
