/*
 * Answers what this device and install can do. Static checks on Build.VERSION.SDK_INT choose
 * between API paths per Android release. isPlatformSigned and isPrivileged choose between
 * system-identity features and the Shizuku and floating-map routes. A few Context helpers report
 * launcher, install and battery state, open apps and register receivers. Only the
 * platform-signature result is cached, after its first check with QuasanorApp.instance set.
 */
package quasanor.launcher;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Process;
import android.provider.Settings;
import android.view.Display;

import app.debug.dump.ShizukuConnection;
import cn.elrerex.launcher.QuasanorApp;

/** 这台机器和这个安装包的身份：系统版本、厂商、是不是系统身份 / 平台签名。 */
public class BuildInfo {
    /** 桌面（和地图）所在的屏。 */
    public static int displayId = Display.DEFAULT_DISPLAY;
    /**
     * This is boxed so that null means "not checked yet".
     */
    private static Boolean platformSigned;

    public static int sdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isApi27() {
        return Build.VERSION.SDK_INT == 27;
    }

    /** 安卓 8.1 / 9：画中画走旧的按屏转发路子。 */
    public static boolean isLegacyAndroid() {
        return Build.VERSION.SDK_INT <= 28;
    }

    /** 安卓 10 以前任务相关的接口在 IActivityManager 上（之后在 IActivityTaskManager）。 */
    public static boolean usesActivityManager() {
        return Build.VERSION.SDK_INT < 29;
    }

    /** ActivityManager.StackId 在安卓 9 去掉了。 */
    public static boolean hasStackIds() {
        return Build.VERSION.SDK_INT < 28;
    }

    /** IActivityManager.getAllStackInfos 只到安卓 9。 */
    public static boolean hasStackInfos() {
        return Build.VERSION.SDK_INT < 29;
    }

    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) || "redmi".equalsIgnoreCase(Build.BRAND)
                || "xiaomi".equalsIgnoreCase(Build.BRAND);
    }

    public static int currentUserId() {
        // Android packs the user into the uid as user × 100000 + app id, so uid 1010123 gives user
        // 10.
        return Process.myUid() / 100000;
    }

    /** 和系统框架（android 包）同一个签名，即公签版。 */
    public static boolean isPlatformSigned() {
        Boolean v = platformSigned;
        if (v == null) {
            Context ctx = QuasanorApp.instance;
            // If the application object does not exist yet, this answers false and caches nothing,
            // so a later call checks again.
            if (ctx == null) return false;
            // This compares this package's signing certificates with those of the framework
            // package "android".
            v = ctx.getPackageManager().checkSignatures("android", ctx.getPackageName())
                    == PackageManager.SIGNATURE_MATCH;
            platformSigned = v;
        }
        return v;
    }

    /** 系统身份：以 system uid 跑，或是平台签名。 */
    public static boolean isPrivileged() {
        // Process.SYSTEM_UID is uid 1000; either condition alone is enough.
        return Process.myUid() == Process.SYSTEM_UID || isPlatformSigned();
    }

    /** 普通版靠 Shizuku 拿画中画等权限；系统身份用不着。 */
    public static boolean supportsShizuku() {
        return !isPrivileged();
    }

    /** 普通版用悬浮地图占地图位；系统身份直接把地图放进窗口。 */
    public static boolean hasFloatingMaps() {
        return !isPrivileged();
    }

    /** 系统有按屏的图层表（安卓 10 起）。 */
    public static boolean supportsLayerScan() {
        return Build.VERSION.SDK_INT >= 29;
    }

    /** 有权限读图层表：系统身份或 Shizuku 服务连着。 */
    public static boolean layerScanEnabled() {
        // Without system identity, the answer follows the Shizuku connection, so it can change
        // while the app runs.
        return isPrivileged() || ShizukuConnection.service != null;
    }

    public static boolean isDefaultLauncher(Context ctx) {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        ResolveInfo ri = ctx.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        return ri != null && ri.activityInfo != null && ctx.getPackageName().equals(ri.activityInfo.packageName);
    }

    /** 0 不能装应用，1 用户允许了「安装未知应用」，2 系统身份直接能装。 */
    public static int installPermissionState(Context ctx) {
        // INSTALL_PACKAGES is tested first, so state 2 wins even when the user has also allowed
        // unknown sources.
        if (ctx.checkSelfPermission("android.permission.INSTALL_PACKAGES") == PackageManager.PERMISSION_GRANTED) return 2;
        return ctx.getPackageManager().canRequestPackageInstalls() ? 1 : 0;
    }

    public static boolean isBatteryUnrestricted(Context ctx) {
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    /** 「可用 x MB / 共 y MB」，内存紧张时加一句。 */
    public static String memorySummary() {
        ActivityManager am = QuasanorApp.instance.getSystemService(ActivityManager.class);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Shifting right by 20 turns bytes into MiB, so 3221225472 bytes shows as 3072 MB. The
        // memory-low note is appended only when lowMemory is set.
        return "可用 " + (mi.availMem >> 20) + " MB / 共 " + (mi.totalMem >> 20) + " MB"
                + (mi.lowMemory ? "（内存紧张）" : "");
    }

    /** 常规打开一个应用；没有启动入口或打不开返回 false。 */
    public static boolean launch(Context ctx, String pkg) {
        // A clone ("pkg@user") starts in its own user.
        if (LauncherUtils.hasUserId(pkg)) {
            // A clone is started without extras, and any runtime failure there is reported as
            // false.
            try {
                LauncherUtils.startCloneApp(ctx, pkg, null);
                return true;
            } catch (RuntimeException e) {
                return false;
            }
        }
        // A null package, or one without a launch intent, returns false without starting anything.
        Intent i = pkg == null ? null : ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        if (i == null) return false;
        try {
            // NEW_TASK is needed because ctx may not be an Activity.
            ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** 本应用的系统「应用信息」页。 */
    public static Intent settingsIntent(Activity a) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + a.getPackageName()));
    }

    /** 安卓 13 起要声明是否接收别的应用发来的广播。 */
    public static Intent registerReceiver(Context ctx, BroadcastReceiver r, IntentFilter f, boolean exported) {
        // On API 33 and later the flag form is used, and exported = true admits broadcasts from
        // other apps. Older releases ignore exported.
        if (Build.VERSION.SDK_INT >= 33) {
            return ctx.registerReceiver(r, f, exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
        }
        return ctx.registerReceiver(r, f);
    }

    /** Package added, removed or changed: what the home's panels reload on. */
    public static IntentFilter packageChanges() {
        IntentFilter f = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        f.addAction(Intent.ACTION_PACKAGE_REMOVED);
        f.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data Uri. A filter with no data scheme matches only
        // intents without data, so without this line it would catch none of them.
        f.addDataScheme("package");
        return f;
    }
}
