/*
 * Static helpers for a launcher. They cover clone-user package names ("pkg@N") and cross-user
 * starts, small /proc and /sys reads, location, map navigation, a rebuild guard, device tier and
 * background cleanup, last-exit reporting, quick system toggles, and fetching, downloading and
 * installing updates. Navigation starts at navigateToPoi or navigateHomeOrWork and goes through
 * resolveMapTarget, which returns a NavTarget carrying a source code, then on to navigateToMap,
 * sendWhenMapReady, startIntentForMap or launchMapApp, and each choice is logged through
 * reportNavStatus. The rebuild guard, the launch event list and the kill trace all share the
 * "launch_guard" preferences, and deviceTier fills static fields that slotsForTier reads
 * afterwards. Update data flows from checkUpdate (which calls fetchUpdateInfo) into downloadUpdate
 * and then installUpdate, and each of these can throw IOException.
 */
package quasanor.launcher;

import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.app.ApplicationExitInfo;
import android.app.UiModeManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.display.DisplayManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import cloud.Account;
import cloud.AsyncRunner;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.QuasanorApp;
import util.ForegroundApp;
import common.ApiCompat;
import common.AwaitCallback;
import common.DeferredRun;
import common.HomeRef;
import common.NavFallback;
import common.ProgressListener;
import common.ResultCallback;
import common.TimeoutTask;
import download.ProgressRelay;
import settings.Page;
import settings.Snapshot;
import window.FloatingMaps;
import window.TaskMonitor;
import window.WindowEntry;
import window.Windows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工具杂项大闸。
 */
public abstract class LauncherUtils {

    public static boolean enabled = true;
    /** 最近一次请求重建界面的原因。 */
    public static String rebuildReason;
    /**
     * Written by requestRebuild together with rebuildReason, so both describe the latest accepted
     * rebuild request; a refused request leaves both unchanged.
     */
    public static boolean rebuildChecked = true;
    /** 算过的设备档位（0 = 还没算）。 */
    public static int cachedTier;
    /**
     * Filled in by deviceTier the first time it computes a tier, with 4096 when memory can't be
     * read, and 0 before that; slotsForTier reads it, so without a prior deviceTier call tier 3
     * always yields the smallest count, 4.
     */
    public static long totalMemMb;
    /**
     * Lower-cased chip name that deviceTier took from SOC_MODEL, BOARD or HARDWARE; empty when
     * none of them was known.
     */
    public static String socName;
    public static long startedAt = -1L;
    public static long stoppedAt = -1L;
    public static boolean started;
    public static ArrayList pending;
    public static ArrayList recent;
    /** 这些芯片一律按低配算。 */
    public static final String[] LOW_END_SOCS = {"sdm660", "sdm636", "sdm630", "sdm632", "msm8953", "msm8940", "msm8937",
            "msm8917", "mt6762", "mt6765", "mt6763", "mt8163", "mt8167", "mt8168", "exynos7870", "exynos7884",
            "exynos7885"};
    /** 认作芯片温度的 thermal zone 类型。 */
    public static final String[] THERMAL_ZONE_TYPES = {"soc", "apcpu", "cpu", "tsens", "big", "ap", "board"};

    // =====================================================================
    // 包名 / 用户（分身）工具
    // ---------------------------------------------------------------------
    // 包名可能带 "@分身用户号"；系统查询前要摘掉，启动时要换成对应的 UserHandle。
    // =====================================================================

    /** 取包名里的用户号（"pkg@user"），没有或解析失败返回 -1。只认 @ 后是非负数字的。 */
    public static int parseUserId(String pkg) {
        // Examples: "pkg@10" gives 10, "pkg" and "pkg@" give -1, "pkg@x" gives -1, and null gives
        // -1 without further work.
        if (pkg == null) return -1;
        int at = pkg.indexOf('@');
        // Only the first @ is used, so "a@b@3" tries to parse "b@3", fails, and gives -1.
        if (at < 0 || at == pkg.length() - 1) return -1;
        // Integer.parseInt also accepts a leading '+', so "pkg@+10" gives 10; negative ids and
        // values beyond int range both end as -1.
        try { int id = Integer.parseInt(pkg.substring(at + 1)); return id >= 0 ? id : -1; }
        catch (NumberFormatException e) { return -1; }
    }

    /** 是不是分身包名（带 "@数字"）。 */
    public static boolean hasUserId(String pkg) { return parseUserId(pkg) != -1; }

    /** 摘掉用户后缀：系统查询收的包名不能带 @N。 */
    public static String stripUserSuffix(String pkg) {
        if (pkg == null) return null;
        int at = pkg.indexOf('@');
        // Cuts at the first @ even when the suffix isn't a number, unlike parseUserId, so "pkg@x"
        // becomes "pkg" while hasUserId("pkg@x") is false.
        return at >= 0 ? pkg.substring(0, at) : pkg;
    }

    /** 分身包名 → 该跑的 UserHandle（每个用户占 100000 个 uid）。非分身返回当前用户。 */
    public static UserHandle toUserHandle(String pkg) {
        // Each user owns a block of 100000 uids, so "pkg@10" maps to uid 1000000 and that uid's
        // user handle; a name without a valid suffix runs as the calling process's user.
        int uid = parseUserId(pkg);
        return uid == -1
                ? android.os.Process.myUserHandle()
                : UserHandle.getUserHandleForUid(uid * 100000);
    }

    /** UserHandle 的数字 id（反射 getIdentifier()；失败就用 hashCode 兜）。 */
    public static int getUserIdentifier(UserHandle user) {
        try {
            // getIdentifier is called by reflection and the Integer result unboxed; any failure,
            // including a missing method, falls back to hashCode.
            return (Integer) UserHandle.class.getMethod("getIdentifier").invoke(user);
        } catch (Throwable t) { return user.hashCode(); }
    }

    /** 拼带用户后缀的包名。userId 是当前用户或 < 0 时原样返回。 */
    public static String cloneScopedPackage(String pkg, int userId) {
        // Current user = own uid / 100000, e.g. uid 1010123 gives user 10; then userId 10 returns
        // pkg bare, 11 returns "pkg@11", and -1 returns pkg bare.
        int currentUserId = android.os.Process.myUid() / 100000;
        return userId < 0 || userId == currentUserId ? pkg : pkg + "@" + userId;
    }

    // =====================================================================
    // 应用启动
    // =====================================================================

    /**
     * 启动分身用户空间里的 {@code pkg}（{@code "包名@用户号"}）。通过 {@link LauncherApps#startMainActivity} 跨用户启动。
     * 失败（包不在该用户空间里、或系统不让打开）抛 {@link IllegalStateException}。
     */
    public static void startCloneApp(Context ctx, String pkg, Bundle options) {
        // A missing launcher-apps service is reported with the same IllegalStateException as the
        // other failures, so callers handle one exception type.
        LauncherApps apps = ctx.getSystemService(LauncherApps.class);
        if (apps == null) throw new IllegalStateException("系统不让打开分身应用");
        UserHandle user = toUserHandle(pkg);
        String bare = stripUserSuffix(pkg);
        // 找分身用户空间里的主 activity。
        List<LauncherActivityInfo> acts = apps.getActivityList(bare, user);
        // An empty list means the package has no launchable activity in that user; only the first
        // activity of a non-empty list is started.
        if (acts == null || acts.isEmpty()) throw new IllegalStateException("分身空间里找不到这个应用");
        // Source bounds are null; options carry launch settings such as the display id set by
        // launchCloneOnDisplay.
        apps.startMainActivity(acts.get(0).getComponentName(), user, null, options);
    }

    /**
     * 把分身 {@code pkg}（{@code "包名@用户号"}）开到 {@code displayId}。成功返回 true。
     */
    public static boolean launchCloneOnDisplay(int displayId, Context ctx, String pkg) {
        // makeBasic gives empty options and setLaunchDisplayId picks the display; any failure from
        // startCloneApp, including its IllegalStateException, is logged and reported as false.
        ActivityOptions opts = ActivityOptions.makeBasic();
        opts.setLaunchDisplayId(displayId);
        try {
            startCloneApp(ctx, pkg, opts.toBundle());
            return true;
        } catch (Throwable t) {
            Log.w("QuasanorLaunch", "open clone " + pkg + ": " + t);
            return false;
        }
    }

    /** 尝试启动 Activity，失败吞掉返回 false。 */
    public static boolean tryStartActivity(Context ctx, Intent intent) {
        try {
            // NEW_TASK is needed when ctx isn't an activity; addFlags changes the caller's intent
            // object in place.
            ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (Throwable t) {
            Log.w("QuasanorQuick", "open: " + t);
            return false;
        }
    }

    // =====================================================================
    // /proc、/sys 读取
    // =====================================================================

    /** 读文件第一行；读不到/无权返回 null。 */
    public static String readFirstLine(File file) {
        // Only one read of at most 512 bytes is examined, so a first line longer than that comes
        // back cut, and a short read also returns only what that read gave.
        try (FileInputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[512];
            int n = in.read(buf);
            // An empty file, where read returns -1 or 0, gives null.
            if (n <= 0) return null;
            String s = new String(buf, 0, n, StandardCharsets.UTF_8);
            int nl = s.indexOf('\n');
            // Without a newline the whole chunk is returned, e.g. "45000" stays "45000".
            return nl >= 0 ? s.substring(0, nl) : s;
        } catch (IOException | SecurityException e) { return null; }
    }

    /** 读文件第一行的整数；读不到/格式不对返回 null。 */
    public static Long readLongFile(File file) {
        String s = readFirstLine(file);
        if (s == null) return null;
        // trim strips spaces and a trailing carriage return, so "45000\r" gives 45000, while "4.5"
        // or an empty line gives null.
        try { return Long.parseLong(s.trim()); }
        catch (NumberFormatException e) { return null; }
    }

    /**
     * 把温度原始值按 divisor 缩放成摄氏度；不合理（< -30 或 > 150）返回 -1。
     */
    public static int scaleTemperature(Long raw, int divisor) {
        // A divisor below 1 counts as 1 to avoid dividing by zero; raw is unboxed, so it must not
        // be null. Example: raw 45300, divisor 1000 gives 45.3, rounded to 45; raw 200000, divisor
        // 1000 gives 200, which is out of range, so -1.
        int div = Math.max(1, divisor);
        int c = (int) Math.round(raw.doubleValue() / div);
        return (c < -30 || c > 150) ? -1 : c;
    }

    // ===== 定位 =====

    /** 各定位源里最新的一次定位；超过三天的不算。 */
    public static Location lastKnownLocation(Context ctx) {
        try {
            LocationManager lm = ctx.getSystemService(LocationManager.class);
            if (lm == null) return null;
            Location best = null;
            // getProviders(true) lists enabled providers only; across them the fix with the
            // largest getTime wins.
            for (String provider : lm.getProviders(true)) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc != null && (best == null || loc.getTime() > best.getTime())) best = loc;
            }
            // 259200000 ms is 72 hours; if even the newest fix is older, null is returned and
            // nothing is saved.
            if (best != null && System.currentTimeMillis() - best.getTime() > 259200000L) return null;
            // Kept for the place search when no fix is at hand (savedLocation).
            if (best != null) ctx.getApplicationContext().getSharedPreferences("location", Context.MODE_PRIVATE).edit()
                    .putString("lat", String.valueOf(best.getLatitude())).putString("lon", String.valueOf(best.getLongitude())).apply();
            return best;
        } catch (Throwable t) {
            // Any failure, such as a SecurityException when location permission is missing, gives
            // null.
            return null;
        }
    }

    /** 存下的经纬度 {lat, lon}；没存或格式不对返回 null。 */
    public static double[] savedLocation(Context ctx) {
        // Reads the pair that lastKnownLocation saves; only lat is tested for presence, and a
        // missing lon parses its empty default, throws, and so also gives null.
        SharedPreferences sp = ctx.getApplicationContext().getSharedPreferences("location", Context.MODE_PRIVATE);
        if (!sp.contains("lat")) return null;
        try {
            return new double[]{Double.parseDouble(sp.getString("lat", "")),
                    Double.parseDouble(sp.getString("lon", ""))};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ===== 导航 =====

    /**
     * 拉起地图并把目的地 {@code dest} 交给它。{@code mapPkg=null} 时交给系统挑；{@code shownMap} 是桌面窗口里正显示的地图，
     * {@code who} 是日志前缀，{@code target} 是已解析好的 {@link NavTarget}。
     */
    public static void navigateToMap(Context ctx, String dest, String mapPkg, String shownMap,
                                     String who, NavTarget target) {
        // The map type picks the channel: type 1 gets a command through sendWhenMapReady, types 2
        // and 3 each get their own deep link, any other named package gets geo:, and a null
        // package or any thrown error falls through to the package-less geo: intent below.
        try {
            int mapType = MapPackages.mapType(mapPkg);
            if (mapType == 1) {
                reportNavStatus(who, target, "发广播关键字搜索 10036");
                // MapCommand mode 0 carries dest as the search keyword; sendWhenMapReady decides
                // whether the map must be opened first.
                sendWhenMapReady(ctx, mapPkg, shownMap, new MapCommand(ctx, mapPkg, dest, 0));
                return;
            }
            if (mapType == 2) {
                reportNavStatus(who, target, "发 androidamap://keywordNavi");
                // Uri.encode keeps spaces, & or ? in the destination from breaking the query
                // string; the same holds for the other deep links here.
                startIntentForMap(ctx, mapPkg,
                        buildViewIntent("androidamap://keywordNavi?sourceApplication=quasanor&keyword=" + Uri.encode(dest)
                                + "&style=2", mapPkg), shownMap);
                return;
            }
            if (mapType == 3) {
                reportNavStatus(who, target, "发 baidumap://map/navi");
                startIntentForMap(ctx, mapPkg,
                        buildViewIntent("baidumap://map/navi?query=" + Uri.encode(dest) + "&src=andr.example.app", mapPkg),
                        shownMap);
                return;
            }
            // 其余地图：通用 geo: 意图，只带搜索查询。
            if (mapPkg != null) {
                // geo:0,0?q= asks the app to search for the text rather than go to the given
                // coordinates.
                Intent geo = buildViewIntent("geo:0,0?q=" + Uri.encode(dest), mapPkg);
                // resolveActivity returns null when the chosen package has no activity for geo:,
                // and that selects the open-and-copy route.
                boolean canCallGeo = ctx.getPackageManager().resolveActivity(geo, 0) != null;
                if (!canCallGeo) {
                    // 不接 geo: 的地图：打开它、把目的地复制到剪贴板，提示用户粘贴。
                    reportNavStatus(who, target, "它不接 geo:，打开它、地址复制好");
                    launchMapApp(ctx, mapPkg, shownMap);
                    try {
                        ClipboardManager clipboard = ctx.getSystemService(ClipboardManager.class);
                        if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText("目的地", dest));
                    } catch (Throwable t) {
                        CrashLog.report("MapNav.copy", t);
                    }
                    QuasanorApp app = QuasanorApp.instance;
                    // The label comes from the app list only when the app is ready; with no label,
                    // or an empty one, the toast uses the generic word for map.
                    CharSequence mapName = app != null && app.ready ? app.apps.label(mapPkg) : null;
                    Toast.makeText(ctx, "已打开「"
                                    + (mapName != null && mapName.length() != 0 ? mapName.toString() : "地图")
                                    + "」，地址已复制，在它的搜索框里粘贴",
                            Toast.LENGTH_SHORT).show();
                } else {
                    reportNavStatus(who, target, "发 geo:");
                    startIntentForMap(ctx, mapPkg, geo, shownMap);
                }
                // This return skips the generic geo: fallback, so only a null package or a thrown
                // error reaches it.
                return;
            }
        } catch (Throwable t) {
            CrashLog.report("MapNav.navigate", t);
            // The failing branch has already written its status line, so only the error class is
            // added here before the system is asked instead.
            DebugLog.add("  发送出错（" + t.getClass().getSimpleName() + "），改用 geo: 让系统挑");
        }
        // With a package the status was logged in its branch above; this covers only the case
        // where no map was chosen.
        if (mapPkg == null) reportNavStatus(who, target, "geo: 交给系统挑");
        try {
            // No package is set, so the system's default handler or chooser takes the geo: intent.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("geo:0,0?q=" + Uri.encode(dest)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            CrashLog.report("MapNav.geo", t);
            DebugLog.add("  系统里也没有接 geo: 的应用");
            // Reached when not even the system has an app for geo:; the user only sees a toast.
            Toast.makeText(ctx, "这台机器上没有能导航的地图应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 导航到 {@code dest}。有 {@code callback} 时先尽量拿到具体地点：高德走 10036 搜索等回结果，
     * 高德/百度/腾讯在登录后走云端查询；都不行就交给 {@link #navigateToMap}。
     */
    public static void navigateToPoi(Context ctx, String dest, String who, NavCallback callback) {
        // shownMap is read once and passed down, so picking the target and sending later both see
        // the same window state.
        String shownMap = MapState.shownMap();
        NavTarget target = resolveMapTarget(ctx, shownMap);
        String mapPkg = target == null ? null : target.pkg;

        // Without a callback nobody waits for a resolved place, so everything goes straight to
        // navigateToMap.
        if (callback != null) {
            Context appCtx = ctx.getApplicationContext();
            if (MapPackages.mapType(mapPkg) == 1) {
                reportNavStatus(who, target, "发广播关键字搜索 10036，等高德回结果挑一个直接开导");
                // Built on the application context so it can outlive the calling activity.
                MapLaunchReceiver catcher = new MapLaunchReceiver(appCtx, mapPkg, dest, callback);
                IntentFilter f = new IntentFilter("AUTONAVI_STANDARD_BROADCAST_SEND");
                // The receiver is registered for the map's broadcast and posted to its own handler
                // as a 15-second timeout before the search goes out through sendWhenMapReady, so
                // an early reply isn't missed.
                BuildInfo.registerReceiver(catcher.context, catcher, f, true);
                catcher.handler.postDelayed(catcher, 15000L);
                sendWhenMapReady(ctx, mapPkg, shownMap, new AwaitCallback(8, catcher, ctx, dest, mapPkg));
                return;
            }
            if (mapPkg != null) {
                int type = MapPackages.mapType(mapPkg);
                // Cloud lookup is offered for types 2 and 3 and one further package named here;
                // type 1 was handled above.
                if (type == 2 || type == 3 || "com.tencent.map".equals(mapPkg)) {
                    // 云端查询要登录且有 token。
                    boolean loggedIn;
                    // A null app instance or account throws here and is read as not logged in.
                    try {
                        Account account = QuasanorApp.instance.account;
                        loggedIn = account.isLoggedIn() && account.get("token") != null;
                    } catch (Throwable e) {
                        loggedIn = false;
                    }
                    if (loggedIn) {
                        reportNavStatus(who, target, "问野菜云端查地点，挑一个按坐标直接开导");
                        // One NavFallback is handed to both the result callback and the timeout
                        // task, so either path can fall back to plain navigation.
                        NavFallback fallback = new NavFallback(appCtx, dest, mapPkg, shownMap, target, 8);
                        AsyncRunner.run(new MapQuery(0, appCtx, dest),
                                new ResultCallback(2, mapPkg, fallback, appCtx, dest, callback, shownMap),
                                new TimeoutTask(fallback, 19));
                        return;
                    }
                }
            }
        }
        // Reached with no callback, with no map, when not logged in, or when the map is none of
        // the cloud-capable kinds.
        navigateToMap(ctx, dest, mapPkg, shownMap, who, target);
    }

    /** 回家 / 去公司：只有高德车机版认，发 10040 用它里面存的地址。返回是否发出。 */
    public static boolean navigateHomeOrWork(Context ctx, String who, boolean home) {
        String shownMap = MapState.shownMap();
        NavTarget target = resolveMapTarget(ctx, shownMap);
        String mapPkg = target == null ? null : target.pkg;
        // Only a usable type-1 map qualifies; any other choice is logged and reported false
        // without sending anything.
        if (MapPackages.isUsable(mapPkg) && MapPackages.mapType(mapPkg) == 1) {
            reportNavStatus(who, target, "发广播 10040（用高德里存的" + (home ? "家" : "公司") + "）");
            String action = home ? "map_go_home" : "map_go_company";
            // Listens for the map's broadcast with a 10-second timeout, registered before the
            // command is sent.
            HomeCompanyReceiver receiver = new HomeCompanyReceiver(ctx.getApplicationContext(), home);
            IntentFilter f = new IntentFilter("AUTONAVI_STANDARD_BROADCAST_SEND");
            BuildInfo.registerReceiver(receiver.context, receiver, f, true);
            receiver.handler.postDelayed(receiver, 10000L);
            // MapCommand mode 1 sends the go-home or go-to-work action name instead of a keyword.
            sendWhenMapReady(ctx, mapPkg, shownMap, new MapCommand(ctx, mapPkg, action, 1));
            return true;
        }
        reportNavStatus(who, target, "这个地图不认「" + (home ? "回家" : "去公司") + "」");
        return false;
    }

    /**
     * 挑导航用的地图。优先级：桌面窗口里显示的 → 全屏在前台的 → 设置里选的（已装）→ 地图位里的悬浮地图
     * → 装着的悬浮地图（高德类）→ 默认地图列表前三个里装着的。应用没就绪返回 null。
     */
    public static NavTarget resolveMapTarget(Context ctx, String shownMap) {
        // Source codes in the result: 1 shown in a window, 2 full screen in front, 3 chosen in
        // settings and installed, 6 floating map in a map slot, 4 available floating map of type 1
        // or 2, 5 first installed among the first three defaults, 0 no map with a null package.
        QuasanorApp app = QuasanorApp.instance;
        if (app == null || !app.ready) return null;
        // The front-task lookup runs only when no window map is given, since a usable window map
        // wins anyway.
        String frontMap = shownMap == null ? frontMapPackage(ctx) : null;
        Snapshot snapshot = app.configs.snapshot();
        String slotMap = null;
        if (BuildInfo.hasFloatingMaps()) {
            HomeRef home = MapState.home;
            // Map slots are scanned in their order and the first available floating map is kept.
            if (home != null && BuildInfo.hasFloatingMaps()) {
                HomeActivity activity = home.activity;
                FloatingMaps floating = FloatingMaps.get(activity);
                for (String p : activity.mapSlotPackages()) {
                    if (FloatingMaps.isFloatingMap(p) && floating.isAvailable(p)) {
                        slotMap = p;
                        break;
                    }
                }
            }
        }
        String floatingMap = null;
        if (BuildInfo.hasFloatingMaps()) {
            FloatingMaps floating = FloatingMaps.get(ctx);
            // Any available floating map in FloatingMaps.all order, whether or not it sits in a
            // slot.
            for (String p : FloatingMaps.all()) {
                if (floating.isAvailable(p)) {
                    floatingMap = p;
                    break;
                }
            }
        }
        String savedMap = snapshot.mapPackage;
        AppList apps = app.apps;
        NavTarget target;
        // Checks run in strict order, so a usable window map is chosen even when settings name a
        // different map.
        if (MapPackages.isUsable(shownMap)) {
            target = new NavTarget(shownMap, 1);
        } else if (MapPackages.isUsable(frontMap)) {
            target = new NavTarget(frontMap, 2);
        } else if (MapPackages.isUsable(savedMap) && apps.isInstalled(savedMap)) {
            target = new NavTarget(savedMap, 3);
        } else if (MapPackages.isUsable(slotMap)) {
            target = new NavTarget(slotMap, 6);
        } else {
            if (MapPackages.isUsable(floatingMap)) {
                int type = MapPackages.mapType(floatingMap);
                // A floating map of any other type is skipped in favour of the defaults.
                if (type == 1 || type == 2) return new NavTarget(floatingMap, 4);
            }
            String[] defaults = MapPackages.DEFAULTS;
            // Exactly the first three default entries are read, so DEFAULTS must hold at least
            // three; a saved map that isn't installed also ends up here.
            for (int i = 0; i < 3; i++) {
                String candidate = defaults[i];
                if (apps.isInstalled(candidate)) return new NavTarget(candidate, 5);
            }
            // A null package with source 0 makes navigateToMap hand geo: to the system.
            return new NavTarget(null, 0);
        }
        return target;
    }

    /** 全屏开在地图屏前台的地图包名；不是地图或拿不到返回 null。 */
    public static String frontMapPackage(Context ctx) {
        // Needs the privileged build and an active TaskMonitor; otherwise null.
        if (!BuildInfo.isPrivileged()) return null;
        try {
            TaskMonitor monitor = TaskMonitor.get(ctx);
            if (!monitor.active) return null;
            // Only the top package on the map display counts, and the launcher's own package is
            // excluded so it never counts as the map.
            String top = monitor.topByDisplay.get(BuildInfo.displayId);
            if (top != null && !top.equals(ctx.getPackageName()) && isMapApp(ctx, top)) return top;
            return null;
        } catch (Throwable t) {
            CrashLog.report("MapNav.frontMap", t);
            return null;
        }
    }

    /** 是不是地图：分类为「导航」或是悬浮地图。 */
    public static boolean isMapApp(Context ctx, String pkg) {
        // The category lookup uses pkg as given, while the floating-map check strips a clone
        // suffix first.
        return pkg != null && !pkg.isEmpty()
                && ("导航".equals(AppCategories.categoryOf(ctx, pkg, null)) || FloatingMaps.isFloatingMap(stripUserSuffix(pkg)));
    }

    /** 在导航类应用（默认地图优先）里找第一个能接这个深链的；没有返回 null。 */
    public static String findMapForUri(Context ctx, String uri) {
        // Default maps come first, then each navigation-category package not already listed, so
        // defaults keep priority and no package is tried twice.
        ArrayList<String> candidates = new ArrayList<>(Arrays.asList(MapPackages.DEFAULTS));
        ArrayList<String> navApps = new ArrayList<>();
        for (Map.Entry<String, String> entry : AppCategories.CATEGORIES.entrySet()) {
            if ("导航".equals(entry.getValue())) navApps.add(entry.getKey());
        }
        for (String pkg : navApps) {
            if (!candidates.contains(pkg)) candidates.add(pkg);
        }
        for (String pkg : candidates) {
            try {
                // A package whose lookup throws is skipped and the search goes on.
                if (ctx.getPackageManager().resolveActivity(buildViewIntent(uri, pkg), 0) != null) return pkg;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * 等地图能接命令再执行 {@code action}：悬浮地图先让它浮起来；窗口里或前台的直接发；
     * 否则先打开它，同时监听它的广播。
     */
    public static void sendWhenMapReady(Context ctx, String pkg, String shownMap, Runnable action) {
        // The floating route needs a floating-capable map that sits in a home-screen map slot and
        // is available; in any other case the plain checks below apply.
        if (BuildInfo.hasFloatingMaps() && FloatingMaps.isFloatingMap(stripUserSuffix(pkg))) {
            HomeRef home = MapState.home;
            if (home != null && home.activity.mapSlotPackages().contains(pkg) && FloatingMaps.get(ctx).isAvailable(pkg)) {
                FloatingSender sender = new FloatingSender(ctx.getApplicationContext(), pkg, action);
                Context appCtx = sender.context;
                FloatingMaps floating = FloatingMaps.get(appCtx);
                String floatingPkg = sender.pkg;
                // Already floating: the command is sent at once.
                if (floating.isFloating(floatingPkg)) {
                    DebugLog.add("  悬浮地图正浮着，直接发");
                    sender.send();
                } else {
                    // The waiter gets the send wrapped for later, is registered for the map
                    // broadcast, and gets an 8-second timeout, all before the map is brought up.
                    MapReadyWaiter waiter = new MapReadyWaiter(appCtx, new DeferredRun(sender, 24));
                    IntentFilter f = new IntentFilter("AUTONAVI_STANDARD_BROADCAST_SEND");
                    BuildInfo.registerReceiver(waiter.context, waiter, f, true);
                    waiter.handler.postDelayed(waiter, 8000L);
                    // On the first use since boot the map is brought up the way the slot's open
                    // action does it, and the command is also run right away.
                    if (!floating.launchedThisBoot) {
                        DebugLog.add("  这次开机还没拉起过悬浮地图，照地图位「打开」那一套拉它再发");
                        floating.bringUp(floatingPkg);
                        sender.action.run();
                    } else {
                        DebugLog.add("  悬浮地图没浮着，先回桌面等它浮上来");
                        // Later uses return to the home screen and let the sender poll: first
                        // check after 200 ms, giving up 3 seconds from now on the elapsed-realtime
                        // clock.
                        MapState.open(appCtx, "home", "", 0, "");
                        sender.deadline = SystemClock.elapsedRealtime() + 3000L;
                        sender.handler.postDelayed(sender, 200L);
                    }
                }
                return;
            }
        }
        // pkg must not be null here; a map in a window or full screen in front takes the command
        // directly.
        if (pkg.equals(shownMap)) {
            DebugLog.add("  在窗口里，直接发");
            action.run();
            return;
        }
        if (pkg.equals(frontMapPackage(ctx))) {
            DebugLog.add("  全屏开在前台，直接发");
            action.run();
            return;
        }
        DebugLog.add("  没显示着，先打开它再发");
        // Map not visible: a waiter listens with an 8-second timeout, the map is opened, and the
        // action is also run right after the launch request.
        MapReadyWaiter waiter = new MapReadyWaiter(ctx.getApplicationContext(), action);
        IntentFilter f = new IntentFilter("AUTONAVI_STANDARD_BROADCAST_SEND");
        BuildInfo.registerReceiver(waiter.context, waiter, f, true);
        waiter.handler.postDelayed(waiter, 8000L);
        launchMapApp(ctx, pkg, shownMap);
        action.run();
    }

    /** 打开地图：正显示在桌面窗口里的交给窗口，否则常规启动。 */
    public static void launchMapApp(Context ctx, String pkg, String shownMap) {
        // The window route needs a launch intent, a ready app, pkg equal to the window map, the
        // map still in a window, and launchInWindow accepting it; a miss on any of these falls
        // through to BuildInfo.launch.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(pkg);
        QuasanorApp app = QuasanorApp.instance;
        Windows windows;
        if (app != null && app.ready) {
            windows = app.windows;
        } else {
            windows = null;
        }
        if (launch != null && windows != null && pkg.equals(shownMap) && MapState.isInWindow(pkg)
                && windows.launchInWindow(pkg, launch.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED))) {
            return;
        }
        // A failed launch is only logged; callers get no result.
        if (!BuildInfo.launch(ctx, pkg)) {
            Log.w("QuasanorMap", "打不开 " + pkg);
        }
    }

    /** 把意图发给地图：窗口里的交给窗口；在副屏上的开到地图屏；否则常规启动。 */
    public static void startIntentForMap(Context ctx, String pkg, Intent intent, String shownMap) {
        QuasanorApp app = QuasanorApp.instance;
        Windows windows;
        if (app != null && app.ready) {
            windows = app.windows;
        } else {
            windows = null;
        }
        // Same window route as launchMapApp, using the caller's intent as given.
        if (windows != null && pkg.equals(shownMap) && MapState.isInWindow(pkg) && windows.launchInWindow(pkg, intent)) {
            return;
        }
        // A copy gets NEW_TASK, so the caller's intent keeps its own flags.
        Intent launch = new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With secondary displays present and the map on one of them, the start is aimed at the
        // map display.
        if (windows != null && windows.displays.count() > 0 && windows.isOnSecondary(pkg)) {
            ActivityOptions opts = ActivityOptions.makeBasic();
            opts.setLaunchDisplayId(BuildInfo.displayId);
            try {
                ctx.startActivity(launch, opts.toBundle());
                return;
            } catch (RuntimeException e) {
                // When that start fails, a window entry for pkg in state 5 is closed and the
                // exception is rethrown; inside navigateToMap it is caught and geo: is tried
                // instead.
                WindowEntry entry = windows.entries.get(pkg);
                if (entry != null && entry.state() == 5) {
                    entry.close();
                }
                throw e;
            }
        }
        // Plain start without display options; any exception goes to the caller.
        ctx.startActivity(launch);
    }

    /**
     * setPackage limits the view intent to that app; with a null pkg it stays implicit and the
     * system picks.
     */
    public static Intent buildViewIntent(String uri, String pkg) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg);
    }

    /**
     * 往调试日志写一行导航状态：用了哪个地图、怎么挑出来的、发了什么。
     */
    public static void reportNavStatus(String who, NavTarget target, String detail) {
        // A null target means the app wasn't ready while resolving; otherwise the text names the
        // map and how it was picked, and with no package it gives only the pick reason.
        String mapDesc;
        if (target == null) {
            mapDesc = "桌面还没准备好";
        } else {
            int src = target.source;
            String mp = target.pkg;
            if (mp != null) {
                // Names are matched on the bare package; each exact name is tested before any
                // prefix it also starts with, so moving a prefix test up would relabel those maps.
                String bare = stripUserSuffix(mp);
                String mapName;
                if (bare.equals("com.autonavi.amapauto")) mapName = "高德车机版";
                else if (bare.equals("com.autonavi.amapautolite")) mapName = "高德悬浮版";
                else if (bare.startsWith("com.autonavi.amapauto")) mapName = "高德车机版（改了包名的）";
                else if (bare.equals("com.autonavi.minimap")) mapName = "高德手机版";
                else if (bare.startsWith("com.autonavi.")) mapName = "别的高德";
                else if (bare.equals("com.baidu.BaiduMap")) mapName = "百度地图";
                else if (bare.equals("com.baidu.naviauto")) mapName = "百度车机版";
                else if (bare.equals("com.tencent.map")) mapName = "腾讯地图";
                else if (bare.equals("com.tencent.wecarnavi")) mapName = "腾讯车机版";
                else mapName = "别的地图";
                String src2;
                // Codes follow resolveMapTarget; 0 and any unknown value read as handed to the
                // system.
                switch (src) {
                    case 1:  src2 = "桌面上正显示着"; break;
                    case 2:  src2 = "全屏开在前台"; break;
                    case 3:  src2 = "设置里选的"; break;
                    case 4:  src2 = "装着的悬浮地图"; break;
                    case 5:  src2 = "自动（先找高德）"; break;
                    case 6:  src2 = "地图位里放着的悬浮地图"; break;
                    default: src2 = "没认出地图，交给系统挑"; break;
                }
                mapDesc = "挑了" + mapName + "（" + src2 + "）";
            } else {
                String src2;
                switch (src) {
                    case 1:  src2 = "桌面上正显示着"; break;
                    case 2:  src2 = "全屏开在前台"; break;
                    case 3:  src2 = "设置里选的"; break;
                    case 4:  src2 = "装着的悬浮地图"; break;
                    case 5:  src2 = "自动（先找高德）"; break;
                    case 6:  src2 = "地图位里放着的悬浮地图"; break;
                    default: src2 = "没认出地图，交给系统挑"; break;
                }
                mapDesc = src2;
            }
        }
        // A null who falls back to the navigation label; the line reads who, then the map choice,
        // then detail.
        DebugLog.add((who == null ? "导航" : who) + "：" + mapDesc + "，" + detail);
    }

    // ===== 启动守护 / 重建 =====

    /** 启动守护是不是处于暂停状态。 */
    public static boolean isLaunchPaused(Context ctx) {
        // pausedAt is set by requestRebuild when it refuses and removed when a checked rebuild
        // passes; any nonzero value means paused.
        return ctx.getApplicationContext()
                .getSharedPreferences("launch_guard", Context.MODE_PRIVATE)
                .getLong("pausedAt", 0L) != 0L;
    }

    /**
     * 读出存下的事件（每行 "时间|类型|说明"），把 {时间, 类型} 放进 {@code out}，返回能解析的原行。
     */
    public static ArrayList<String> loadLaunchEvents(Context ctx, ArrayList<long[]> out) {
        ArrayList<String> kept = new ArrayList<>();
        String cur = ctx.getApplicationContext()
                .getSharedPreferences("launch_guard", Context.MODE_PRIVATE).getString("events", "");
        if (cur == null || cur.isEmpty()) return kept;
        for (String part : cur.split("\n")) {
            // Split limit 3 keeps any | inside the note; a line with fewer than three fields is
            // dropped.
            String[] f = part.split("\\|", 3);
            if (f.length < 3) continue;
            try {
                long t = Long.parseLong(f[0]);
                // Only the exact type text "1" counts as a rebuild, and anything else reads as 0;
                // e.g. "5000|1|note" gives {5000, 1}.
                long type = "1".equals(f[1]) ? 1L : 0L;
                out.add(new long[]{t, type});
                kept.add(part);      // 保留原串，不改格式
            } catch (NumberFormatException ignored) { }
        }
        // Lines with a non-numeric time are left out of both lists, so the next recordLaunchEvent
        // rewrites the store without them.
        return kept;
    }

    /** 记一条类型 0 的事件，最多留 20 条。 */
    public static void recordLaunchEvent(Context ctx, String callerHint) {
        // Starts from the parseable lines only; an empty store gives an empty list.
        ArrayList<String> rebuilt = loadLaunchEvents(ctx, new ArrayList<>());
        // The new line goes at the end, and the oldest are removed from the front until 20 remain,
        // so 20 stored plus one new drops the first.
        rebuilt.add(System.currentTimeMillis() + "|0|" + callerHint);
        while (rebuilt.size() > 20) rebuilt.remove(0);
        // Saved back joined by newlines with apply, which writes to disk asynchronously.
        ctx.getApplicationContext().getSharedPreferences("launch_guard", Context.MODE_PRIVATE).edit()
                .putString("events", String.join("\n", rebuilt)).apply();
    }

    /** 30 秒内类型 1 的事件有几条。 */
    public static int countRecentRebuilds(ArrayList<long[]> events, long now) {
        // Counts type-1 entries aged 0 to 30000 ms inclusive; entries timed after now are left
        // out. Example with now 100000: times 70000 and 99000 count, 69999 doesn't.
        int count = 0;
        for (long[] ev : events) {
            if (ev[1] == 1L) {
                long age = now - ev[0];
                if (age >= 0L && age <= 30000L) count++;
            }
        }
        return count;
    }

    /** 请求重建界面；要检查时，刚重建过太多次就拒绝并记一笔。 */
    public static synchronized boolean requestRebuild(Context ctx, String reason, boolean checked) {
        // An unchecked request skips the guard entirely and never touches pausedAt.
        if (checked) {
            ArrayList<long[]> events = new ArrayList<>();
            loadLaunchEvents(ctx, events);
            SharedPreferences guard = ctx.getApplicationContext().getSharedPreferences("launch_guard", Context.MODE_PRIVATE);
            // Three or more rebuilds within 30 s refuse this one: a type-0 note is recorded,
            // pausedAt is set only if unset so the first refusal's time is kept, and false is
            // returned.
            if (countRecentRebuilds(events, System.currentTimeMillis()) >= 3) {
                recordLaunchEvent(ctx, "这次不重建（" + reason + "）：刚才已经重建太多次");
                // Windows stay paused (isLaunchPaused) until the guard lets a rebuild through again.
                if (!isLaunchPaused(ctx)) guard.edit().putLong("pausedAt", System.currentTimeMillis()).apply();
                return false;
            }
            // A checked request that passes ends any pause.
            guard.edit().remove("pausedAt").apply();
        }
        // Reason and flag are stored only on acceptance; the method is synchronized on the class,
        // so concurrent callers go through the guard one at a time.
        rebuildReason = reason;
        rebuildChecked = checked;
        return true;
    }

    public static SharedPreferences bootPrefs(HomeActivity activity) {
        // Device-protected storage can be read before the user first unlocks the device after
        // boot, unlike normal preferences.
        return activity.createDeviceProtectedStorageContext().getSharedPreferences("boot", Context.MODE_PRIVATE);
    }

    // ===== 设备档位 / 内存 =====

    /** 拼一段 perf 标签用的可读档位。 */
    public static String describePerformanceTier(int tier) {
        // 0 (not yet computed) and any other value read as automatic.
        return tier == 1 ? "低配"
                : tier == 2 ? "中配"
                : tier == 3 ? "高配"
                : "自动";
    }

    /** 按档位和内存给的数量：高配按内存 4/6/9，其他 3。 */
    public static int slotsForTier(int tier) {
        long mem = totalMemMb;
        // Examples: tier 3 with 12288 MB gives 9, 8192 MB gives 6, 6144 MB gives 4; tiers 1 and 2
        // always give 3.
        return tier == 3 ? mem >= 11776L ? 9 : mem >= 7680L ? 6 : 4 : 3;
    }

    /** 设备档位：1 低配、2 中配、3 高配。低内存设备、内存不足 4G 或低端芯片算低配。结果缓存。 */
    public static int deviceTier(Context ctx) {
        // A cached tier is returned without refreshing totalMemMb or socName.
        int cached = cachedTier;
        if (cached != 0) return cached;
        // 4096 MB is assumed when memory can't be read, which on its own doesn't force the low
        // tier.
        long memMb = 4096L;
        try {
            ActivityManager am = ctx.getSystemService(ActivityManager.class);
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            // totalMem is in bytes; dividing by 1048576 gives whole MB, rounded down.
            memMb = info.totalMem / 1048576L;
        } catch (Throwable ignored) {
        }
        String soc;
        // SOC_MODEL exists from API 31; BOARD and then HARDWARE are tried when it is missing,
        // empty or "unknown".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            soc = Build.SOC_MODEL;
        } else {
            soc = null;
        }
        if (isUnknown(soc)) soc = Build.BOARD;
        if (isUnknown(soc)) soc = Build.HARDWARE;
        // Lower-cased so the substring match against LOW_END_SOCS doesn't depend on case.
        String socLower = soc == null ? "" : soc.toLowerCase();
        totalMemMb = memMb;
        socName = socLower;
        boolean lowRam;
        try {
            ActivityManager am = ctx.getSystemService(ActivityManager.class);
            lowRam = am != null && am.isLowRamDevice();
        } catch (Throwable t) {
            CrashLog.report("DeviceTier#1", t);
            lowRam = false;
        }
        int tier = 1;
        // Low-RAM flag or under 4096 MB gives 1; a chip name containing any listed entry gives 1;
        // otherwise 6144 MB or more gives 3, else 2. Example: 5800 MB with "sm8150" gives 2, 7600
        // MB with a name containing "sdm660" gives 1.
        if (!lowRam && memMb >= 4096L) {
            boolean lowEndSoc = false;
            for (String name : LOW_END_SOCS) {
                if (socLower.contains(name)) {
                    lowEndSoc = true;
                    break;
                }
            }
            if (!lowEndSoc) tier = memMb >= 6144L ? 3 : 2;
        }
        // Kept in a static field, so the tier is worked out once per process.
        cachedTier = tier;
        return tier;
    }

    public static boolean isUnknown(String s) {
        // Comparison with "unknown" ignores case, so "UNKNOWN" also counts.
        return s == null || s.isEmpty() || "unknown".equalsIgnoreCase(s);
    }

    /** 清理时要留着的包：自己、各页面用到的、当前活动的、输入法。 */
    public static HashSet<String> killWhitelist(Context ctx) {
        // Own package goes in first; page packages and the foreground app share one try, so a
        // failure there, e.g. an app not yet ready, skips both but keeps the rest.
        HashSet<String> keep = new HashSet<>();
        keep.add(ctx.getPackageName());
        try {
            QuasanorApp app = QuasanorApp.instance;
            for (Page page : app.configs.snapshot().pages) {
                if (page != null) keep.addAll(page.packages());
            }
            String active = ForegroundApp.current();
            if (active != null && !active.isEmpty()) keep.add(active);
        } catch (Throwable ignored) {
        }
        try {
            // The default input method is stored as "package/class"; only the part before the
            // slash is kept, or the whole text when no slash sits past index 0.
            String ime = Settings.Secure.getString(ctx.getContentResolver(), "default_input_method");
            if (ime != null) {
                int slash = ime.indexOf('/');
                keep.add(slash > 0 ? ime.substring(0, slash) : ime);
            }
        } catch (Throwable t) {
            CrashLog.report("SysMonitor#2", t);
        }
        return keep;
    }

    /** 结束不在 {@code keep} 里的第三方后台进程，返回多出来的可用内存（MB）。 */
    public static long killBackgroundApps(Context ctx, HashSet<String> keep) {
        ActivityManager am = ctx.getSystemService(ActivityManager.class);
        PackageManager pm = ctx.getPackageManager();
        if (am == null || pm == null) return 0L;
        ActivityManager.MemoryInfo before = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(before);
        long availBefore = before.availMem;
        try {
            for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
                // Skips uids below FIRST_APPLICATION_UID, disabled apps and kept packages; a
                // failure on one package doesn't stop the loop.
                if (ai.uid < android.os.Process.FIRST_APPLICATION_UID || !ai.enabled || keep.contains(ai.packageName)) continue;
                try {
                    am.killBackgroundProcesses(ai.packageName);
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable t) {
            CrashLog.report("SysMonitor#1", t);
        }
        // Sleeps 600 ms on the calling thread so the kills can take effect before the second
        // reading, so this shouldn't run on the main thread.
        SystemClock.sleep(600L);
        ActivityManager.MemoryInfo after = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(after);
        // Gain = (after − before) bytes in MB, clamped to 0 when free memory fell. Example: 1.5 GB
        // free before and 1.8 GB after gives about 307.
        return Math.max(0L, (after.availMem - availBefore) / 1024L / 1024L);
    }

    public static boolean isForceResizable(Context ctx) {
        // A missing setting reads as 0, so force-resizing counts as off.
        return Settings.Global.getInt(ctx.getContentResolver(), "force_resizable_activities", 0) != 0;
    }

    // ===== 上次退出原因 =====

    /** 退出原因码的中文说明。 */
    public static String exitReasonText(int reason) {
        // Unknown codes come back as the generic label followed by the raw number.
        switch (reason) {
            case ApplicationExitInfo.REASON_EXIT_SELF: return "自己退出";
            case ApplicationExitInfo.REASON_SIGNALED: return "收到信号";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "内存不够被结束";
            case ApplicationExitInfo.REASON_CRASH: return "崩溃";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "原生崩溃";
            case ApplicationExitInfo.REASON_ANR: return "没响应被结束";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "初始化失败";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "权限变了";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "超出资源限制";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "被用户或系统停掉";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "用户已停止";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "依赖的进程没了";
            case ApplicationExitInfo.REASON_OTHER: return "其他";
            default: return "原因 " + reason;
        }
    }

    /** 从描述里取 "pid N" 的 N；没有返回 -1。 */
    public static int parsePid(String s) {
        if (s == null) return -1;
        // The first "pid N" in the text wins; a number too long for int gives -1. Example: "stop
        // from pid 1234" gives 1234.
        Matcher matcher = Pattern.compile("pid (\\d+)").matcher(s);
        if (!matcher.find()) return -1;
        try {
            return Integer.parseInt(matcher.group(1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** 描述里的 pid 对应的进程名（先读 /proc/pid/cmdline，再查运行中进程），拼成一段说明；找不到返回空串。 */
    public static String describeKiller(HomeActivity activity, String description) {
        int pid = parsePid(description);
        // No pid, or pid 0, gives an empty string without any lookup.
        if (pid <= 0) return "";
        String name = "";
        // cmdline holds NUL-separated arguments; reading stops at the first NUL, so only the
        // program name within the first 256 bytes is used.
        try (FileInputStream in = new FileInputStream("/proc/" + pid + "/cmdline")) {
            byte[] buf = new byte[256];
            int n = in.read(buf);
            int end = 0;
            while (end < n && buf[end] != 0) end++;
            // On an empty read, where n is -1 or 0, the loop doesn't run and the name stays empty.
            name = n > 0 ? new String(buf, 0, end, StandardCharsets.UTF_8).trim() : "";
        } catch (Throwable ignored) {
        }
        if (name.isEmpty()) {
            // Falls back to the running-process list; the last entry with that pid wins, and a
            // null processName counts as not found.
            try {
                List<ActivityManager.RunningAppProcessInfo> processes =
                        activity.getSystemService(ActivityManager.class).getRunningAppProcesses();
                if (processes != null) {
                    for (ActivityManager.RunningAppProcessInfo info : processes) {
                        if (info.pid == pid) name = info.processName;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        // The result starts with the note separator so it can be appended right after the exit
        // text.
        return name != null && !name.isEmpty() ? "；停它的是 ".concat(name) : "";
    }

    /**
     * 上次退出的信息（十分钟内的才算）：{说明, 被别的进程停掉时那个进程的 pid 或 null, 时间戳}。
     */
    public static String[] lastExitInfo(HomeActivity activity) {
        // ApplicationExitInfo needs API 30; below that, as on any miss, the same empty triple is
        // returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return new String[]{"", null, null};
        try {
            List<?> infos = ApiCompat.exitReasons(activity.getSystemService(ActivityManager.class), activity.getPackageName());
            if (infos != null && !infos.isEmpty()) {
                // Only the first entry returned by ApiCompat.exitReasons is examined.
                ApplicationExitInfo info = (ApplicationExitInfo) infos.get(0);
                // 600000 ms is ten minutes; an older exit counts as none.
                if (System.currentTimeMillis() - info.getTimestamp() > 600000L) return new String[]{"", null, null};
                String description = info.getDescription();
                int reason = info.getReason();
                int pid = info.getPid();
                boolean stoppedByOther = false;
                // Stopped by another process only for USER_REQUESTED whose description names a pid
                // other than the exited one's and contains "from pid"; killer > 0 implies a
                // non-null description, so contains is only reached then.
                if (reason == ApplicationExitInfo.REASON_USER_REQUESTED) {
                    int killer = parsePid(description);
                    if (killer > 0 && killer != pid && description.contains("from pid")) stoppedByOther = true;
                }
                // Result: [note to append, beginning with the separator; killer pid as text or
                // null; exit timestamp as text].
                return new String[]{"；上次退出：" + exitReasonText(info.getReason())
                        + (description != null && !description.isEmpty() ? "（" + description + "）" : "")
                        + describeKiller(activity, description),
                        stoppedByOther ? String.valueOf(parsePid(description)) : null,
                        String.valueOf(info.getTimestamp())};
            }
            return new String[]{"", null, null};
        } catch (Throwable t) {
            return new String[]{"", null, null};
        }
    }

    /**
     * 被 pid 停掉（time）那次：经特权服务读那之前一分钟起的系统日志，标出、遮好，存成 launch_guard 的
     * killTrace（时间|pid|日志），每次退出只存一次；没有特权服务不存。
     */
    public static void saveKillTrace(Context ctx, String pid, String time) {
        SharedPreferences guard = ctx.getApplicationContext().getSharedPreferences("launch_guard", Context.MODE_PRIVATE);
        app.dispatch.LyricCache svc = shizuku.ShizukuBridge.getActiveService();
        // Does nothing without a pid, without an active privileged service, or when killTrace
        // already begins with this time followed by |, which keeps one trace per exit.
        if (pid == null || svc == null || guard.getString("killTrace", "").startsWith(time + "|")) return;
        // The log read runs on the background pool; the checks above run on the caller's thread.
        cloud.BackgroundExecutor.pool.execute(() -> {
            // time must be a decimal millisecond count; the log window starts 60000 ms before it,
            // e.g. time 500000 gives since 440000.
            long since = Long.parseLong(time) - 60000L;
            try {
                // Service kind 3 reads logs through the in-app helper; any other kind goes through
                // the store cast to IPrivService.
                String log = svc.kind == 3 ? app.debug.dump.LogUtils.getLogLines(null, since)
                        : ((shell.IPrivService) svc.store).getLogLines(null, since);
                // Stored as "<time>|<pid>|<marked log>", replacing any earlier trace, and a launch
                // event notes the reopen.
                guard.edit().putString("killTrace", time + "|" + pid + "|" + markKillerLines(ctx, log, pid)).apply();
                recordLaunchEvent(ctx, "被别的进程（pid " + pid + "）停掉后重新打开");
            } catch (android.os.RemoteException dead) { /* 服务没了，不存 */ }
        });
    }

    /** pid 打的行前加「[它]」；本应用以外每个已装应用的包名和名字都换成「[应用]」。 */
    public static String markKillerLines(Context ctx, String log, String pid) {
        // Marking runs before masking, so the pid pattern is tested on unchanged lines.
        StringBuilder out = new StringBuilder();
        // A line is tagged when it holds "(", optional spaces, the pid and "):", the pid column of
        // the format shown below; every line gets a trailing newline.
        for (String line : log.split("\n")) {
            // logcat -v time: "MM-dd HH:mm:ss.SSS I/Tag( pid): text"
            out.append(line.matches(".*\\(\\s*" + pid + "\\):.*") ? "[它]" : "").append(line).append('\n');
        }
        String masked = out.toString();
        PackageManager pm = ctx.getPackageManager();
        // Each installed app other than this one has both its package name and its label replaced
        // at every occurrence, in the order the apps are listed.
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            if (!ai.packageName.equals(ctx.getPackageName())) {
                masked = masked.replace(ai.packageName, "[应用]").replace(pm.getApplicationLabel(ai), "[应用]");
            }
        }
        return masked;
    }

    // ===== 快捷开关：亮度、旋转、WiFi、蓝牙、暗色 =====

    /** 亮度调 {@code deltaSteps} 步（每步 26，限 5..255）；写不了时在非特权版本上打开授权页。 */
    public static boolean adjustBrightness(int deltaSteps, Context ctx) {
        ContentResolver cr = ctx.getContentResolver();
        try {
            // 先关自动模式，否则写进去的亮度会被自动调节盖掉。
            Settings.System.putInt(cr, "screen_brightness_mode",
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
            int cur = Settings.System.getInt(cr,
                    Settings.System.SCREEN_BRIGHTNESS, 128);
            // Steps of 26 clamped to 5..255: cur 128 with +2 gives 180, with −5 gives −2 and so 5;
            // cur 250 with +1 gives 255. 128 is used when no value is stored.
            int next = Math.max(5, Math.min(255, deltaSteps * 26 + cur));
            Settings.System.putInt(cr, "screen_brightness", next);
            return true;
        } catch (Throwable t) {
            Log.w("QuasanorQuick", "brightness: " + t);
            // On the privileged build a failed write is just false; otherwise the write-settings
            // page opens only if permission is missing, and the result then tells whether that
            // page opened, not whether brightness changed.
            if (BuildInfo.isPrivileged()) return false;
            if (!Settings.System.canWrite(ctx)) {
                return tryStartActivity(ctx, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + ctx.getPackageName())));
            }
            return false;
        }
    }

    public static boolean isAutoRotationOn(Context ctx) {
        // A missing setting reads as 0, i.e. off; only exactly 1 means on.
        return Settings.System.getInt(ctx.getContentResolver(), "accelerometer_rotation", 0) == 1;
    }

    /** 自动旋转开关；关的时候先把 user_rotation 定在当前方向。 */
    public static boolean setAutoRotation(Context ctx, boolean autoRotate) {
        try {
            ContentResolver cr = ctx.getContentResolver();
            // Before auto-rotate is turned off, USER_ROTATION is set to the default display's
            // current rotation so the screen stays in its present orientation.
            if (!autoRotate) {
                DisplayManager dm = ctx.getSystemService(DisplayManager.class);
                Display d = dm == null ? null : dm.getDisplay(Display.DEFAULT_DISPLAY);
                if (d != null) Settings.System.putInt(cr, Settings.System.USER_ROTATION, d.getRotation());
            }
            // Result is whether the setting write succeeded; an exception, such as missing write
            // permission, gives false.
            return Settings.System.putInt(cr, Settings.System.ACCELEROMETER_ROTATION,
                    autoRotate ? 1 : 0);
        } catch (Throwable t) { Log.w("QuasanorQuick", "rotation: " + t); return false; }
    }

    /** 切自动旋转；写不了时在非特权版本上打开授权页。 */
    public static boolean setRotation(Context ctx, boolean autoRotate) {
        // Same fallback as adjustBrightness: privileged build gives false, missing write
        // permission opens its page and reports whether it opened, otherwise false.
        if (setAutoRotation(ctx, autoRotate)) return true;
        if (BuildInfo.isPrivileged()) return false;
        if (!Settings.System.canWrite(ctx)) {
            return tryStartActivity(ctx, new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                    Uri.parse("package:" + ctx.getPackageName())));
        }
        return false;
    }

    /**
     * 切 WiFi；直接切不了时在非特权版本上打开 WiFi 面板（API 29+）或 WiFi 设置。
     */
    public static boolean setWifiState(Context ctx, boolean on) {
        // When the direct toggle fails outside the privileged build, API 29+ opens the Wi-Fi panel
        // and older versions open Wi-Fi settings; true then means a screen opened.
        if (setWifiEnabledCompat(ctx, on)) return true;
        if (BuildInfo.isPrivileged()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return tryStartActivity(ctx, new Intent(Settings.ACTION_WIFI_SETTINGS));
        }
        return tryStartActivity(ctx, new Intent(Settings.Panel.ACTION_WIFI));
    }

    @SuppressWarnings("deprecation")
    public static boolean setWifiEnabledCompat(Context ctx, boolean on) {
        try {
            WifiManager wm = ctx.getApplicationContext()
                    .getSystemService(WifiManager.class);
            // Result is whatever setWifiEnabled reports, which can be false without any exception;
            // a null manager or an exception also gives false.
            return wm != null && wm.setWifiEnabled(on);
        } catch (Throwable t) { Log.w("QuasanorQuick", "wifi: " + t); return false; }
    }

    public static boolean isWifiOn(Context ctx) {
        // A null manager reads as off.
        WifiManager wm = ctx.getApplicationContext().getSystemService(WifiManager.class);
        return wm != null && wm.isWifiEnabled();
    }

    @SuppressWarnings("deprecation")
    public static boolean setBluetoothEnabled(Context ctx, boolean on) {
        try {
            BluetoothManager bm = ctx.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
            // A device without Bluetooth has no adapter and gets false; otherwise the adapter's
            // enable or disable result is returned, and any exception, such as a missing
            // permission, gives false.
            if (adapter == null) return false;
            return on ? adapter.enable() : adapter.disable();
        } catch (Throwable t) {
            Log.w("QuasanorQuick", "bt: " + t);
            return false;
        }
    }

    public static boolean isBluetoothOn(Context ctx) {
        try {
            BluetoothManager bm = ctx.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = bm == null ? null : bm.getAdapter();
            // No manager, no adapter or any exception reads as off.
            return adapter != null && adapter.isEnabled();
        } catch (Throwable t) {
            return false;
        }
    }

    /** 用 UiModeManager 直接切暗色，切完读回来确认。 */
    public static boolean setNightModeDirect(Context ctx, boolean night) {
        try {
            UiModeManager um = ctx.getSystemService(UiModeManager.class);
            if (um == null) return false;
            um.setNightMode(night ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
            // The mode is read back after setting, so a call the system ignores still returns
            // false.
            return um.getNightMode() == (night ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
        } catch (Throwable t) {
            Log.w("QuasanorQuick", "set night mode: " + t);
            return false;
        }
    }

    /** 切暗色；切不了时在非特权版本上打开暗色主题设置（没有就打开显示设置）。 */
    public static boolean setDarkMode(Context ctx, boolean night) {
        if (setNightModeDirect(ctx, night)) return true;
        if (BuildInfo.isPrivileged()) return false;
        // The dark-theme settings action is tried first, and display settings only when that can't
        // be started.
        return tryStartActivity(ctx, new Intent("android.settings.DARK_THEME_SETTINGS"))
                || tryStartActivity(ctx, new Intent(Settings.ACTION_DISPLAY_SETTINGS));
    }

    public static boolean isDarkModeOn(Context ctx) {
        try {
            UiModeManager um = ctx.getSystemService(UiModeManager.class);
            // YES and NO from UiModeManager decide directly; auto, custom, a null manager (-1) or
            // an exception fall back to the system configuration's night bits.
            int mode = um == null ? -1 : um.getNightMode();
            if (mode == UiModeManager.MODE_NIGHT_YES) return true;
            if (mode == UiModeManager.MODE_NIGHT_NO)  return false;
        } catch (Throwable t) { Log.w("QuasanorQuick", "night mode: " + t); }
        return (Resources.getSystem().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    // ===== 更新 =====

    /** 取签名信息用的 PackageManager 标志。 */
    public static int getPendingIntentFlags() {
        // GET_SIGNING_CERTIFICATES from API 28, GET_SIGNATURES before that; it is a flag for
        // reading signing info from PackageManager.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
    }

    public static File updateApkFile(Context ctx, UpdateInfo info) {
        // Path is cache/update/quasanor-<versionCode>.apk, e.g. versionCode 132 gives
        // quasanor-132.apk, so each version has its own file.
        return new File(new File(ctx.getCacheDir(), "update"), "quasanor-" + info.versionCode + ".apk");
    }

    public static void clearUpdateCache(Context ctx) {
        // listFiles is null when the folder doesn't exist, which ends the call; delete results
        // aren't checked and subfolders aren't entered.
        File[] files = new File(ctx.getCacheDir(), "update").listFiles();
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }

    /** 查更新；{@code includeBeta} 时测试版更新就用测试版。 */
    public static UpdateInfo checkUpdate(Context ctx, boolean includeBeta) throws IOException, JSONException {
        // The stable file must load and its errors reach the caller; stableVersionCode is set to
        // its own code before any beta is compared.
        UpdateInfo info = fetchUpdateInfo(ctx, "latest.json");
        info.stableVersionCode = info.versionCode;
        if (!includeBeta) return info;
        UpdateInfo beta;
        try {
            // A failed beta fetch or failed beta check quietly keeps the stable info.
            beta = fetchUpdateInfo(ctx, "beta.json");
        } catch (Exception e) {
            return info;
        }
        long betaCode = beta.versionCode;
        long stableCode = info.versionCode;
        // Beta wins only with a strictly higher code; it keeps the stable code and takes the
        // larger minimum. Example: stable 130 with min 120 and beta 132 with min 125 give beta
        // 132, stable 130, min 125.
        if (betaCode > stableCode) {
            beta.beta = true;
            beta.stableVersionCode = stableCode;
            beta.minVersionCode = Math.max(beta.minVersionCode, info.minVersionCode);
            info = beta;
        }
        return info;
    }

    /**
     * 下载并读取一份更新信息，校验包名、版本号、校验值和发布签名；不对就抛 IOException。
     */
    public static UpdateInfo fetchUpdateInfo(Context ctx, String name) throws IOException, JSONException {
        // name is appended to the fixed base address, so only files under it are read.
        String body = Updates.fetchText("https://update.example/app/standard/".concat(name));
        JSONObject json = new JSONObject(body);
        UpdateInfo info = new UpdateInfo();
        String empty = "";
        info.versionName = "";
        info.sha256 = "";
        info.apkUrl = "";
        info.packageName = "";
        info.changelog = "";
        info.versionName = json.optString("versionName", "");
        // A missing versionCode, fileSize or minVersionCode reads as 0; the last two are also
        // clamped to at least 0.
        info.versionCode = json.optLong("versionCode");
        info.sha256 = json.optString("sha256", "");
        info.apkUrl = json.optString("apkUrl", "");
        info.packageName = json.optString("packageName", "");
        json.optString("commit", "");
        info.fileSize = Math.max(0L, json.optLong("fileSize"));
        info.minVersionCode = Math.max(0L, json.optLong("minVersionCode"));
        JSONArray changes = json.optJSONArray("changelog");
        boolean verified = false;
        if (changes != null) {
            StringBuilder sb = new StringBuilder();
            // Each changelog entry becomes a line starting with "· ", lines joined by newlines;
            // without the array the changelog stays empty.
            for (int i = 0; i < changes.length(); i++) {
                if (sb.length() > 0) sb.append('\n');
                sb.append("· ");
                sb.append(changes.optString(i));
            }
            info.changelog = sb.toString();
        }
        // Checks in order: package must equal this app's, versionCode above 0, a valid sha256, an
        // accepted apkUrl; the first miss throws IOException.
        if (!ctx.getPackageName().equals(info.packageName)) {
            throw new IOException("服务器给的包名对不上，已忽略");
        }
        if (info.versionCode <= 0L) {
            throw new IOException("服务器给的版本号不对，已忽略");
        }
        if (!Updates.isSha256(info.sha256)) {
            throw new IOException("服务器没给合法的校验值，已忽略");
        }
        Updates.checkUrl(info.apkUrl);
        // requireSig: when the local signing digest can't be read it follows the privileged build;
        // otherwise it is true only when that digest equals the fixed release digest, ignoring
        // case.
        String localSig = Updates.signatureSha256(ctx, ctx.getPackageName());
        // 正式签名的包（或读不出签名的特权版本）必须带发布签名。
        boolean requireSig = localSig == null ? BuildInfo.isPrivileged()
                : "c8a2e9bccf597c2fb6dc66bee293fc13f2fc47ec77bc6b2b0d52c11f51192ab8".equalsIgnoreCase(localSig);
        String pkg = info.packageName;
        long code = info.versionCode;
        String sha = info.sha256;
        long minCode = info.minVersionCode;
        String sig = json.optString("sig", "");
        String error = null;
        if (sig != null && !sig.isEmpty()) {
            // Signed payload is "quasanor-release-v1|<package>|standard|<versionCode>|<sha256
            // lower-cased>|<minVersionCode>", e.g. ending "|132|<sha>|120"; any of these values
            // changed after signing makes the check fail.
            String payload = "quasanor-release-v1|" + pkg + "|standard|" + code + "|"
                    + (sha != null ? sha.toLowerCase(Locale.ROOT) : empty) + "|" + minCode;
            if (!sig.isEmpty()) {
                try {
                    // The key is an EC public key in X.509 form, decoded from Base64; the
                    // signature is checked with SHA256withECDSA over the UTF-8 payload, and any
                    // exception, like bad Base64, leaves verified false.
                    PublicKey key = KeyFactory.getInstance("EC")
                            .generatePublic(new X509EncodedKeySpec(Base64.getDecoder()
                            .decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEx0aHmQhuxH0YfNCIB68ry3i4wHsH57sVeL7zvZ3fHvNU9Foqb4bRMKs7fl1PaExYkxZkzfvzkzAZKsSyjZ5K6g==")));
                    Signature verifier = Signature.getInstance("SHA256withECDSA");
                    verifier.initVerify(key);
                    verifier.update(payload.getBytes(StandardCharsets.UTF_8));
                    verified = verifier.verify(Base64.getDecoder().decode(sig.trim()));
                } catch (Throwable ignored) {
                }
            }
            // A present signature must verify whether or not requireSig is set; an absent one is
            // refused only when requireSig is true.
            if (!verified) {
                error = "更新信息的发布签名对不上，不安装（可能被篡改）";
            }
        } else if (requireSig) {
            error = "更新信息没有发布签名，不安装";
        }
        if (error != null) {
            throw new IOException(error);
        }
        return info;
    }

    /** 下载更新包并核对校验值和签名；核对不过删掉文件再抛。 */
    public static File downloadUpdate(Context ctx, UpdateInfo info, ProgressListener progress) throws IOException {
        // Anything isNewer rejects is refused before any network access.
        if (!info.isNewer()) {
            throw new IOException("服务器上的版本不比本机新（" + info.versionCode + " ≤ 131），不安装");
        }
        String localSig = Updates.signatureSha256(ctx, ctx.getPackageName());
        // The local signing digest is required because the downloaded APK is checked against it.
        if (localSig == null) {
            throw new IOException("读不出本机签名，无法核对更新包");
        }
        File file = updateApkFile(ctx, info);
        File parent = file.getParentFile();
        // Creates cache/update when needed; an existing folder or a successful mkdirs lets the
        // download go on.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("建不了下载目录");
        }
        long size = info.fileSize;
        String url = info.apkUrl;
        String sha = info.sha256;
        // Progress is relayed, with the expected size, only when a listener is given.
        ProgressRelay relay = progress == null ? null : new ProgressRelay(size, progress, 2);
        Updates.checkUrl(url);
        // The expected sha256 is passed to the download, then verifyApk checks package name,
        // version code and the local signing digest.
        Updates.download(url, sha, file, relay, null);
        try {
            Updates.verifyApk(ctx, file, ctx.getPackageName(), info.versionCode, localSig);
            return file;
        } catch (IOException e) {
            // A file that fails verification is deleted before the exception goes on, so no
            // unverified APK stays in the cache.
            file.delete();
            throw e;
        }
    }

    /**
     * 安装更新：系统 uid 且有安装权限时静默装（返回 true）；能请求安装就交给系统安装器；
     * 否则用别的应用打开下载地址。
     */
    public static boolean installUpdate(Context ctx, UpdateInfo info, File apk) throws IOException {
        // uid 1000 is the system uid and 0 is PERMISSION_GRANTED; with both, the install runs
        // silently and true is returned.
        if (android.os.Process.myUid() == 1000
                && ctx.checkSelfPermission("android.permission.INSTALL_PACKAGES") == 0) {
            Updates.install(ctx, apk, info.apkUrl, false);
            return true;
        }
        // Otherwise, if install requests are allowed, the system installer is used and false means
        // the install was handed off rather than finished.
        if (Updates.canRequestInstall(ctx)) {
            Updates.install(ctx, apk, info.apkUrl, true);
            return false;
        }
        // Last resort opens the download address in another app; when none can, IOException is
        // thrown.
        if (!Updates.openDownloadUrl(ctx, apk, info.apkUrl)) {
            throw new IOException("本机没有能打开下载地址的应用");
        }
        return false;
    }
}
