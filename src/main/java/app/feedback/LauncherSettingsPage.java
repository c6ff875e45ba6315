/*
 * Builds one of two settings screens on top of SettingsPage, and which one is fixed by the
 * constructor that runs. The first is a permission screen that reports each grant as a status row
 * with an action button. The second is a system screen of sliders, choices and notes read from
 * LauncherConfig. buildItems switches on mode and appends views to the inherited container through
 * helper, while SYSTEM_ITEMS and PERMISSION_ITEMS carry the same section titles it adds. The
 * refreshTask field is shared across the lifecycle: on the permission screen onAttach may register
 * it with ShizukuManager.listeners, buildItems may post it on handler, and onDetach must run to
 * unregister it and drop any pending post; on the system screen the same field holds optional note
 * text.
 */
package app.feedback;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.config.KeyBinding;
import config.ConfigStore;
import config.LauncherConfig;
import app.debug.dump.ShizukuConnection;
import app.debug.dump.ShizukuManager;
import app.dispatch.DefaultLauncherListener;
import app.dispatch.RowLayouts;
import app.ui.Ui;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.system.LyricNotificationListener;
import quasanor.launcher.AppState;
import quasanor.launcher.BuildInfo;
import quasanor.launcher.KeyType;
import quasanor.launcher.LauncherUtils;
import quasanor.launcher.UsageAccess;
import settings.SettingsPage;
import window.FloatingMaps;

import java.util.Iterator;
import java.util.Locale;

/** 设置页：mode 0 是权限页（perms），mode 1 是系统页（system）。 */
public final class LauncherSettingsPage extends SettingsPage {

    /**
     * Each row holds a section title that buildItems passes to addSection in mode 1, the category
     * "system" that getCategories returns for that mode, and a space-separated keyword string.
     * Only some rows add a one-line description as a fourth element, so code reading these rows
     * must accept both three- and four-element rows.
     */
    public static final String[][] SYSTEM_ITEMS = {
            {"桌面显示大小（DPI）", "system",
                    "桌面显示大小 显示大小 dpi 全局dpi 密度 缩放 界面大小 图标大小 按钮大小 太大 太小 放大 缩小 1024 600 分辨率",
                    "野菜自己的图标、按钮、组件、菜园、设置页按多少 dpi 排，100–500。"},
            {"性能档位", "system",
                    "档位 卡顿 闪烁 低配 流畅",
                    "按车机性能选档位，影响画中画画面的流畅和省电。"},
            {"主页键", "system",
                    "主页键 home 按一下 回到野菜 回到系统桌面 原车桌面 菜园 导航栏"},
            {"车机音量", "system",
                    "车机音量 调音量 音量 音量键 模拟音量键 音量加减 调不了音量 音量没用 方向盘音量 旋钮 功放",
                    "音量加减调系统音量还是像方向盘一样发音量键。"},
            {"保持亮屏", "system",
                    "保持设备亮屏 息屏 常亮"},
            {"锁屏后释放画中画", "system",
                    "锁屏后释放 息屏 锁屏 释放 暂停 内存 画中画 窗口",
                    "锁屏时关掉画中画省电省内存，亮屏后照原样开回来。"},
            {"开机自启", "system",
                    "开机自动启动 自启 开机"},
            {"网络时间", "system",
                    "自动同步网络时间 立即校时 校时 时间不对"},
            {"默认桌面", "system",
                    "现在的默认桌面 主页键 home 设为默认"},
    };

    /**
     * A single row for mode 0. Its title matches the "权限" section that buildItems adds first, and
     * its category matches "perms" from getCategories.
     */
    public static final String[][] PERMISSION_ITEMS = {
            {"权限", "perms", "权限 悬浮窗 通知使用权 定位 默认桌面 安装未知应用 电池 省电 无限制 后台运行 自启动 后台弹出 修改系统设置 蓝牙 使用情况访问 应用打开 shizuku 真画中画 Shizuku 模式 普通模式 台前调度 开机自启 开机自动启动 无线调试 重启野菜桌面",
                    "普通版要车友自己开的几项权限，每项一个「去开」按钮，开好的打钩。"},
    };

    /**
     * Set only in the constructors: 0 when built from a SettingsActivity and 1 when built from a
     * PageHost. Each switch on it treats any value other than 0 as the system screen or as nothing
     * to do.
     */
    public final int mode;
    /** 权限页里是刷新任务，系统页里是要显示的提示文字。 */
    public Object refreshTask;

    /**
     * The refresh task is created with code 11, a code that no status row in buildItems uses, so
     * this instance is the one that onAttach, onDetach and the delayed post work with.
     */
    public LauncherSettingsPage(SettingsActivity settingsActivity) {
        super(settingsActivity);
        this.mode = 0;
        this.refreshTask = new RefreshTask(this, 11);
    }

    /**
     * refreshTask stays null here, so the network-time section shows no extra note until something
     * stores a String in it.
     */
    public LauncherSettingsPage(PageHost pageHost) {
        super(pageHost);
        this.mode = 1;
    }

    /**
     * The returned category matches the second column of PERMISSION_ITEMS for mode 0 and of
     * SYSTEM_ITEMS otherwise. buildItems ignores its category argument and builds by mode alone.
     */
    @Override public final String[] getCategories() {
        switch (this.mode) {
            default: return new String[] {"system"};
            case 0: return new String[] {"perms"};
        }
    }

    /**
     * Registration happens only on the permission screen and only when BuildInfo.supportsShizuku()
     * is true; onDetach undoes it. The system screen holds no task to register.
     */
    @Override public void onAttach() {
        switch (this.mode) {
            default:
                break;
            case 0:
                if (BuildInfo.supportsShizuku()) {
                    ShizukuManager.listeners.add((RefreshTask) this.refreshTask);
                    break;
                }
                break;
        }
    }

    /**
     * Both steps are needed before the page goes away. Removing the listener stops ShizukuManager
     * from holding this page's task, and removeCallbacks cancels a delayed post from buildItems
     * that would otherwise fire up to 30.5 seconds later against a detached page.
     */
    @Override public void onDetach() {
        switch (this.mode) {
            default:
                return;
            case 0:
                ShizukuManager.listeners.remove((RefreshTask) this.refreshTask);
                this.handler.removeCallbacks((RefreshTask) this.refreshTask);
                return;
        }
    }

    /**
     * Appends every row for the current mode to container in a fixed order. Grant states, Shizuku
     * state and config values are read once during the call, so what the screen shows reflects
     * that moment until buildItems runs again.
     */
    @Override public final void buildItems(String category) {
        switch (this.mode) {
            default:
                break;
            case 0:
                this.addSection("权限", BuildInfo.isPlatformSigned() ? "公签版是系统身份，下面这些自己就有，列出来只是看一眼。" : "普通版是普通应用，这些权限要你去系统里点一下。开好的打钩；点「去开」会跳到系统页，开完返回就刷新。");
                // In this text-and-button row, weight 1 on the text lets it take whatever width
                // the button leaves.
                ViewGroup helpRow = helper.newGroup();
                helpRow.addView(Ui.textView(context, "重新走一遍首次打开时的权限引导。", 13.0F, Ui.bodyColor), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                helpRow.addView(helper.newButton("重新走一遍向导", new ActionHandler(this, 6)), helper.buttonParams(10));
                this.container.addView(helpRow, helper.rowParams(8));

                // The whole Shizuku block runs only when BuildInfo.supportsShizuku() is true; the
                // permission status rows after it appear either way.
                if (BuildInfo.supportsShizuku()) {
                        String shizukuHint;
                        int serviceState = ShizukuManager.getServiceState();
                        boolean shizukuMode = ShizukuManager.isShizukuMode();
                        boolean officialVersion = BuildInfo.isPlatformSigned();
                        // shizukuStuck can become true only for a build that isn't
                        // platform-signed, with ShizukuManager.shizukuReady set and appContext
                        // non-null. It chooses between the retry row and the delayed refresh
                        // further down. Example: in state 4 with no service and firstBindTime
                        // 31000 ms before now, waited is 31000, which is at least 30000, so the
                        // flag is set. At 12000 ms with lastError null, it stays false.
                        boolean shizukuStuck = false;
                        if (!officialVersion && ShizukuManager.shizukuReady && ShizukuManager.appContext != null) {
                            int state = ShizukuManager.getServiceState();
                            if (state == 4) {
                                String error = null;
                                if (!BuildInfo.isPlatformSigned() && ShizukuConnection.service == null) {
                                    error = ShizukuConnection.lastError;
                                }
                                long waited = 0L;
                                // waited stays 0 when firstBindTime is 0 or less, so a bind that
                                // has no recorded start never counts as timed out; only a
                                // lastError can mark it stuck then.
                                if (ShizukuConnection.service == null && ShizukuConnection.firstBindTime > 0L) {
                                    waited = SystemClock.uptimeMillis() - ShizukuConnection.firstBindTime;
                                }
                                if (error != null || waited >= 30000L) {
                                    shizukuStuck = true;
                                }
                            } else if (state == 5 && ShizukuManager.suspendCount == 0 && ShizukuManager.resumeCount >= 2) {
                                shizukuStuck = true;
                            }
                        }
                        this.addSection("Shizuku 模式（真画中画）", "关着就是普通的悬浮地图版：只有一格放悬浮地图，别的格子放组件。打开后，Shizuku 连上时桌面换成画中画布局——每格都能放应用、能用台前调度，和公签版一样；Shizuku 一断马上换回普通模式的布局，连上后自动换回。两种模式的布局各存各的，来回换不用重新摆。");
                        // Below SDK 29 the mode can't be toggled. An info row replaces the choice,
                        // labelling API 28 as Android 9 and anything lower as Android 8.1.
                        if (BuildInfo.sdkVersion() < 29) {
                            this.addInfo("Shizuku 模式", (BuildInfo.sdkVersion() >= 28 ? "安卓 9" : "安卓 8.1") + " 用不了（安卓 10 起才有真画中画）");
                        } else {
                            this.addChoice("Shizuku 模式", new String[] {"关", "开"}, shizukuMode ? 1 : 0, new ShizukuModeListener(this, 1));
                        }
                        // With the mode off, only two texts are possible, picked by whether
                        // serviceState is 5. With it on, the switch picks per state, and state 5
                        // shares its wording with every unlisted value.
                        if (!shizukuMode) {
                            shizukuHint = serviceState == 5
                                    ? "普通模式（Shizuku 连着，只用来给权限、读方向盘键）"
                                    : "普通模式（悬浮地图 + 组件）";
                        } else {
                            // For state 4, state 5 and the default branch, a stuck flag replaces
                            // the normal hint with a failure text. Its advice depends on
                            // ShizukuManager.wasRecentlyRestarted(), the same test that picks the
                            // retry button below, so the hint and the button agree.
                            switch (serviceState) {
                                default:
                                    shizukuHint = shizukuStuck
                                            ? "连上了，但画中画起不来 · " + (ShizukuManager.wasRecentlyRestarted()
                                                    ? "重启过了还是连不上：打开一次 Shizuku 应用再回来；中兴等车机在系统的「自启管理」里允许 Shizuku 自启"
                                                    : "请尝试重启野菜桌面")
                                            : "已连上，画中画布局 ✓";
                                    break;
                                case 6:
                                    shizukuHint = "连上了，但这台车机开不了真画中画，先用普通模式的布局";
                                    break;
                                case 5:
                                    shizukuHint = shizukuStuck
                                            ? "连上了，但画中画起不来 · " + (ShizukuManager.wasRecentlyRestarted()
                                                    ? "重启过了还是连不上：打开一次 Shizuku 应用再回来；中兴等车机在系统的「自启管理」里允许 Shizuku 自启"
                                                    : "请尝试重启野菜桌面")
                                            : "已连上，画中画布局 ✓";
                                    break;
                                case 4:
                                    shizukuHint = shizukuStuck
                                            ? "没连上 · " + (ShizukuManager.wasRecentlyRestarted()
                                                    ? "重启过了还是连不上：打开一次 Shizuku 应用再回来；中兴等车机在系统的「自启管理」里允许 Shizuku 自启"
                                                    : "请尝试重启野菜桌面")
                                            : "授权了，正在连…";
                                    break;
                                case 3:
                                    shizukuHint = "还没给野菜授权，先用普通模式的布局";
                                    break;
                                case 2:
                                    shizukuHint = "Shizuku 没启动，先用普通模式的布局";
                                    break;
                                case 1:
                                    shizukuHint = "没装 Shizuku，先用普通模式的布局";
                                    break;
                            }
                        }
                        this.addInfo("现在", shizukuHint);
                        // The retry row and the delayed refresh never both happen. A stuck page
                        // gets a button: ActionHandler code 0 if there was no recent restart, code
                        // 1 if there was. A page in Shizuku mode that is still in state 4 but not
                        // yet stuck schedules a post instead.
                        if (shizukuStuck) {
                            ViewGroup retryRow = helper.newGroup();
                            if (!ShizukuManager.wasRecentlyRestarted()) {
                                retryRow.addView(helper.newButton("重启野菜桌面", new ActionHandler(this, 0)));
                            } else {
                                retryRow.addView(helper.newButton("打开 Shizuku", new ActionHandler(this, 1)));
                            }
                            this.container.addView(retryRow, helper.rowParams(8));
                        } else if (shizukuMode && serviceState == 4) {
                            // bindElapsed stays 0 when no bind time is recorded, so the post then
                            // waits the full 30500 ms.
                            long bindElapsed = 0L;
                            if (!BuildInfo.isPlatformSigned() && ShizukuConnection.service == null && ShizukuConnection.firstBindTime > 0L) {
                                bindElapsed = SystemClock.uptimeMillis() - ShizukuConnection.firstBindTime;
                            }
                            // Removing first keeps at most one pending post when buildItems runs
                            // repeatedly. The delay is 30500 ms minus the time already waited,
                            // with a floor of 1000 ms. After 10000 ms it is 20500 ms; after 30000
                            // ms the raw 500 becomes 1000. Because 30500 lies past the 30000 ms
                            // threshold used above, the post fires just after waited would cross
                            // it.
                            this.handler.removeCallbacks((RefreshTask) this.refreshTask);
                            this.handler.postDelayed((RefreshTask) this.refreshTask, Math.max(1000L, 30500L - bindElapsed));
                        }
                        // lastError is read only while no service is bound, and it is shown as a
                        // hint only in state 4.
                        String errorText = null;
                        if (!BuildInfo.isPlatformSigned() && ShizukuConnection.service == null) {
                            errorText = ShizukuConnection.lastError;
                        }
                        if (serviceState == 4 && errorText != null) {
                            this.addHint("shizuku_stuck", errorText + "。");
                        }
                        // pipBlockReason is read only while a service is bound, the opposite
                        // condition from lastError. The error hint and this note therefore depend
                        // on the binding in opposite ways.
                        String leftoverText = null;
                        if (!BuildInfo.isPlatformSigned() && ShizukuConnection.service != null) {
                            leftoverText = ShizukuConnection.pipBlockReason;
                        }
                        if (leftoverText != null) {
                            this.addNote(leftoverText + "。桌面照旧是普通模式（悬浮地图 + 组件）；下面的「把权限一次给上」照样能用。");
                        }
                        String warning = null;
                        // Requires pipBlockReason to be null, so this warning and the
                        // leftover-window note never appear together.
                        if (!BuildInfo.isPlatformSigned() && ShizukuConnection.service != null && ShizukuConnection.pipBlockReason == null) {
                            warning = ShizukuConnection.infoText;
                        }
                        if (warning != null) {
                            this.addNote("⚠️ " + warning);
                        }
                        // This note is suppressed in state 6, which has its own hint when Shizuku
                        // mode is on.
                        if (BuildInfo.sdkVersion() < 29 && serviceState != 6) {
                            this.addNote("这台是安卓 9：装了 Shizuku 也开不了真画中画（安卓 10 起才有），但能用它把下面这些权限一次给上。");
                        }

                        // Each of states 1, 2 and 3 gets its own ActionHandler code (2, 3 and 4).
                        // Every other state, including 4, 5 and 6, gets code 5 plus the grant-all
                        // note. The auto-start card follows only for state 2 and for that
                        // catch-all branch.
                        ViewGroup grantRow = helper.newGroup();
                        if (serviceState == 1) {
                            grantRow.addView(helper.newButton("去车机工具", new ActionHandler(this, 2)));
                            this.container.addView(grantRow, helper.rowParams(8));
                        } else if (serviceState == 2) {
                            grantRow.addView(helper.newButton("打开 Shizuku", new ActionHandler(this, 3)));
                            this.container.addView(grantRow, helper.rowParams(8));
                            this.addHint("shizuku_start", "怎么启动：安卓 11 及以上，系统设置 → 开发者选项 → 打开「无线调试」，回到 Shizuku 点「通过无线调试启动」（第一次要按它的提示配对一次）。安卓 10 及以下要接电脑用 adb 启动。有 root 的直接点「启动」。");
                            addAutoStartCard();
                        } else if (serviceState == 3) {
                            grantRow.addView(helper.newButton("给野菜授权", new ActionHandler(this, 4)));
                            this.container.addView(grantRow, helper.rowParams(8));
                        } else {
                            grantRow.addView(helper.newButton("把权限一次给上", new ActionHandler(this, 5)));
                            this.container.addView(grantRow, helper.rowParams(8));
                            this.addNote("通知使用权、悬浮窗、修改系统设置、安装未知应用、电池无限制、使用情况访问，还有 Shizuku 开机自启要的权限，借 Shizuku 一次全开，以后不开 Shizuku 也一直有效。麦克风、定位这些照旧由系统弹框，你自己点。");
                            addAutoStartCard();
                        }
                }

                // Each status row gets its own RefreshTask code, which runs from the row's button
                // only while the permission is missing (see addStatusRow).
                this.addStatusRow("设为默认桌面", "按主页键回野菜", BuildInfo.isDefaultLauncher(this.context), "去开", new RefreshTask(this, 2));

                this.addStatusRow("悬浮窗（野菜）", "悬浮野菜键、小白点、自动化在后台打开应用", Settings.canDrawOverlays(this.context), "去开", new RefreshTask(this, 3));
                FloatingMaps floatingMaps = FloatingMaps.get(this.context);
                // Takes the first package in FloatingMaps order that floatingMaps reports
                // usable. The row below appears only when none is usable, and it is always shown
                // as not granted.
                Iterator mapPackages = FloatingMaps.all().iterator();
                String installedMap = null;
                while (mapPackages.hasNext()) {
                    String pkg = (String) mapPackages.next();
                    if (floatingMaps.isAvailable(pkg)) {
                        installedMap = pkg;
                        break;
                    }
                }
                if (installedMap == null) {
                    this.addStatusRow("悬浮地图", "地图位要靠悬浮地图", false, "去看看", new RefreshTask(this, 4));
                }
                // Any throwable from the lookup counts as not granted instead of breaking the
                // page. One example is the method being absent on an older platform.
                boolean notificationAccess;
                try {
                    NotificationManager manager = this.context.getSystemService(NotificationManager.class);
                    notificationAccess = manager != null && manager.isNotificationListenerAccessGranted(new ComponentName(this.context, LyricNotificationListener.class));
                } catch (Throwable t) {
                    notificationAccess = false;
                }
                this.addStatusRow("通知使用权", "歌词、媒体卡片", notificationAccess, "去开", new RefreshTask(this, 5));
                // When access is granted but LyricNotificationListener.connectionState returns 1,
                // a note is added, worded according to BuildInfo's vendor check.
                if (notificationAccess && LyricNotificationListener.connectionState(this.context) == 1) {
                    this.addNote(BuildInfo.isXiaomi() ? "通知使用权开了，但服务没连上：小米要在下面「自启动」里允许野菜，不然系统拒绝启动监听服务。" : "通知使用权开了，但服务没连上：到「组件 → 歌词」里点一下重新连接，或重启一次桌面。");
                }
                // The audio permission follows the platform split at API 33: READ_MEDIA_AUDIO from
                // then on, READ_EXTERNAL_STORAGE before.
                String audioPermission = Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE";
                this.addStatusRow("读取音频文件", "本地 .lrc 歌词", this.context.checkSelfPermission(audioPermission) == PackageManager.PERMISSION_GRANTED, "去开", new RefreshTask(this, 6));
                this.addStatusRow("定位", "天气、卫星组件、顶栏 GPS", this.context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED, "去开", new RefreshTask(this, 7));
                // BLUETOOTH_CONNECT exists only from API 31, so this row is left out on older
                // releases.
                if (Build.VERSION.SDK_INT >= 31) {
                    this.addStatusRow("蓝牙", "快捷开关里的蓝牙", this.context.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED, "去开", new RefreshTask(this, 8));
                }
                this.addStatusRow("麦克风", "语音（会员）", this.context.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED, "去开", new RefreshTask(this, 9));
                // These three rows appear only on builds with Shizuku support; the system-settings
                // row after them is unconditional.
                if (BuildInfo.supportsShizuku()) {
                    // Any installPermissionState result other than 0 counts as granted.
                    this.addStatusRow("安装未知应用", "在线更新、车机工具", BuildInfo.installPermissionState(this.context) != 0, "去开", new RefreshTask(this, 10));
                    this.addStatusRow("电池无限制", "省电时不被系统停掉：歌词、小白点、悬浮地图", BuildInfo.isBatteryUnrestricted(this.context), "去开", new RefreshTask(this, 12));
                    this.addStatusRow("使用情况访问", "自动化「某个应用打开时」（可不开）", UsageAccess.isGranted(this.context), "去开", new RefreshTask(this, 13));
                }
                this.addStatusRow("修改系统设置", "快捷开关里的亮度、自动旋转（可不开）", Settings.System.canWrite(this.context), "去开", new RefreshTask(this, 14));
                // The vendor rows always pass granted as false, so each of them always shows its
                // button, matching the section text that says the system won't let the app query
                // these settings.
                if (BuildInfo.isXiaomi()) {
                    this.addSection("小米 / 红米", "这几项系统不让应用自己查，开没开请在那页看。「自启动」不放行的话，系统会拒绝启动野菜的通知监听服务，歌词和媒体卡片就没有。");
                    this.addStatusRow("自启动、后台弹出界面", "歌词、媒体卡片、开机自启、拉起地图后回桌面", false, "去看", new RefreshTask(this, 0));
                    if (BuildInfo.supportsShizuku()) {
                        this.addStatusRow("省电策略选「无限制」", "小米自己的省电，和上面的电池无限制不是一回事", false, "去看", new RefreshTask(this, 1));
                    }
                }
                break;
            case 1:
                // The system screen reads one LauncherConfig snapshot from ConfigStore and takes
                // every choice's starting index from it. ValueListener codes 0 to 5 are each used
                // once on this screen.
                LauncherConfig config = ConfigStore.get();
                // The slider starts from defaultDpi only when no customDpi is stored, and then the
                // value is clamped to 100–500. Example: if baseDpi times scale gives 559.6, it
                // rounds to 560 and the slider shows 500; 87.4 rounds to 87 and shows 100.
                int defaultDpi = Math.round(Ui.baseDpi * Ui.scale());
                this.addSection("桌面显示大小（DPI）", "野菜自己的图标、按钮、组件、Dock、菜园和设置页按多少 dpi 排，字也跟着变。数字越小东西越小、一屏放得越多。全屏打开的别的应用不变；画中画里没单独调过显示大小（DPI）的应用跟着一起变。");

                int storedCustomDpi = config.customDpi;
                // A stored customDpi of 0 or below means none is set. A positive stored value is
                // shown as it is, without the clamp, and only then does the reset row with
                // SystemLinkClick code 2 appear.
                boolean dpiOverridden = storedCustomDpi > 0;
                int dpiValue = dpiOverridden ? storedCustomDpi : Math.max(100, Math.min(500, defaultDpi));
                this.addSlider("DPI", dpiValue, 100, 500, "", new ValueListener(this, 0));
                if (config.customDpi > 0) {
                    ViewGroup dpiResetRow = this.helper.newGroup();
                    View dpiSpacer = new View(this.context);
                    // The zero-width, weight-1 spacer pushes the reset button to the right edge of
                    // the row.
                    dpiResetRow.addView(dpiSpacer, new LinearLayout.LayoutParams(0, 1, 1f));
                    dpiResetRow.addView(this.helper.newButton("恢复跟随本机", new SystemLinkClick(this, 2)));
                    this.container.addView(dpiResetRow, this.helper.rowParams(6));
                }
                this.addSection("性能档位", "野菜会按本机硬件自动定档，低配机上少做几件费显卡的事。画中画开几个只给建议、不做限制。");
                this.addChoice("档位", new String[] {"自动", "低配", "中配", "高配"}, config.performanceTier, new ValueListener(this, 4));
                int detectedTier = LauncherUtils.deviceTier(this.context);
                // totalMemMb is divided by 1024 and formatted with Locale.US so the decimal mark
                // is always a dot. For example, 3900 MB gives 3.8086, shown as "3.8".
                float memGb = LauncherUtils.totalMemMb / 1024f;
                String memText = String.format(Locale.US, "%.1f", memGb);
                String socName = LauncherUtils.isUnknown(LauncherUtils.socName) ? "未知芯片" : LauncherUtils.socName;
                this.addInfo("自动检测", LauncherUtils.describePerformanceTier(detectedTier) + " · " + memText + " GB 内存 · " + socName);
                // A stored tier of 1, 2 or 3 (the low, mid and high choices) is used directly. 0,
                // the automatic choice, or any other value falls back to the detected tier.
                // Example: a stored 0 on a device detected as 2 yields 2, which then picks the
                // slot suggestion and the low-tier notes.
                int effectiveTier = config.performanceTier;
                if (effectiveTier != 1 && effectiveTier != 2 && effectiveTier != 3) {
                    effectiveTier = LauncherUtils.deviceTier(this.context);
                }
                this.addInfo("当前生效", LauncherUtils.describePerformanceTier(effectiveTier) + " · 建议同时开 " + LauncherUtils.slotsForTier(effectiveTier) + " 个画中画");
                this.addNote("开得比建议多不会被拦，但画面可能会闪。");
                // The low-tier note and the advice appended in tuneRow both test effectiveTier ==
                // 1, so an automatic low result shows them just as a manual pick does.
                if (effectiveTier == 1) {
                    this.addNote("低配档下：封面、唱片只圆不转，歌词不做换句动画，歌词特效只显示静止的样子。");
                }
                LinearLayout tuneRow = this.helper.newGroup();
                tuneRow.addView(Ui.textView(this.context, "后台保留几个窗口在「高级功能 → 窗口」里调。" + (effectiveTier == 1 ? "这台是低配，建议不保留。" : ""), 13.0F, Ui.bodyColor), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
                // RowLayouts.appendButton receives the helper, the row and its button, and returns
                // the layout params used to add the row.
                this.container.addView(tuneRow, RowLayouts.appendButton(this.helper, 10, tuneRow, this.helper.newButton("去调整", new SystemLinkClick(this, 3)), 8));

                boolean isLauncherAlready = BuildInfo.isDefaultLauncher(this.context);
                // The home-key text here and the default-launcher section later both read
                // isLauncherAlready, which is computed once above.
                this.addSection("主页键", isLauncherAlready ? "屏幕上的主页键（导航栏、手势的「主页」）按一下做什么。野菜是默认桌面，选「跟系统一样」就是回野菜。" : "屏幕上的主页键（导航栏、手势的「主页」）按一下做什么。野菜不是默认桌面，系统会先回原车桌面，选「回到野菜桌面」就再把野菜拉回来（会先闪一下原车桌面）；要野菜在后台开着，小白点开着最稳。");
                new KeyBinding(this, KeyType.HOME, "主页键").addRow("按一下", config.homeKey, new HomeKeyListener(4));
                this.addNote("长按主页键系统留给语音助手，野菜管不到。方向盘、面板上的实体按键在「高级功能 → 按键映射」里设。");

                this.addSection("车机音量", "快捷开关的音量加减、自动化和按键映射的「音量 +」「音量 −」、语音「大声点」用哪种方式调。很多车机喇叭的音量由车机自己管，方向盘、旋钮调的就是它，安卓的系统音量调了没用。");
                Handler mainHandler = AppState.mainHandler;
                // Volume mode comes from the "car_volume" preferences rather than LauncherConfig.
                // A stored 1 selects the second choice; 0, a missing key (read as 0) or any other
                // number shows the first.
                int volumeModeIndex = this.context.getApplicationContext().getSharedPreferences("car_volume", Context.MODE_PRIVATE).getInt("mode", 0) == 1 ? 1 : 0;
                this.addChoice("调音量", new String[] {"自动", "模拟音量键"}, volumeModeIndex, new ValueListener(this, 5));
                // In the first mode the note depends on AppState.isSystemVolumeLocked. The signing
                // check below adds a further note for builds that aren't platform-signed, whatever
                // the mode.
                if (volumeModeIndex == 0) {
                    boolean locked = AppState.isSystemVolumeLocked(this.context);
                    this.addNote(locked ? "这台车机的系统音量调不动，已经改成发音量键，和方向盘上的音量键一样。" : "先调系统音量，调不动就自动改成发音量键。系统音量的数字变了、喇叭却不跟的车机，选「模拟音量键」。");
                } else {
                    this.addNote("像方向盘、旋钮一样发音量键，调的是车机自己的音量。");
                }
                if (!BuildInfo.isPlatformSigned()) {
                    this.addNote("普通版要连着 Shizuku 才能发音量键，没连上只能调系统音量。");
                }

                // officialVersion drives both the keep-screen-on wording and its
                // KeepScreenListener, and later gates the network-time section.
                boolean officialVersion = BuildInfo.isPlatformSigned();
                this.addSection("保持亮屏", officialVersion ? "开启后屏幕一直亮着，导航全屏打开时也不会自动息屏。会把系统息屏时间改为“永不”并打开“充电时保持唤醒”，关闭时还原成原来的设置。按电源键仍可手动关屏。" : "开启后野菜桌面在前台时屏幕一直亮着。全屏开着别的应用时按那个应用和系统的息屏时间来（普通版改不了系统设置）。");
                this.addChoice("保持设备亮屏", new String[] {"关闭", "开启"}, config.keepScreenOn ? 1 : 0, new KeepScreenListener(this, officialVersion, 2));
                // The release-on-lock section exists only when BuildInfo.isPrivileged() is true,
                // while its SYSTEM_ITEMS row is present either way.
                if (BuildInfo.isPrivileged()) {
                    this.addSection("锁屏后释放画中画", "息屏就把正在放的歌暂停、把画中画里的应用全关掉腾出内存，亮屏（有锁屏的话等解锁）再照原样开回来。每个窗口里放什么一点不动，关掉的只是正在跑的那几个应用。");
                    this.addChoice("锁屏后释放", new String[] {"关闭", "开启"}, config.releaseOnLock ? 1 : 0, new ValueListener(this, 1));
                    this.addNote("代价是亮屏后要重新加载，地图和音乐得等几秒才回来，应用里没保存的东西也会丢。歌亮屏后不会自动续播，点一下播放就行。");
                }

                this.addSection("开机自启", "开机后自动打开野菜桌面。");
                this.addChoice("开机自动启动", new String[] {"关闭", "开启"}, config.autoStart ? 1 : 0, new ValueListener(this, 2));
                this.addNote("野菜已经是默认桌面的话不用开这个。");

                if (officialVersion) {
                    this.addSection("网络时间", "很多车机没有 SIM 卡，系统的自动校时经常不生效。打开后野菜桌面会在开机联网后自己校一次。");
                    this.addChoice("自动同步网络时间", new String[] {"关闭", "开启"}, config.autoTimeSync ? 1 : 0, new ValueListener(this, 3));
                    // auto_time is read from Settings.Global with 1 as the fallback, so a device
                    // without the key shows it as on.
                    boolean autoTime = Settings.Global.getInt(this.context.getContentResolver(), "auto_time", 1) != 0;
                    this.addInfo("系统自动时间", autoTime ? "已开启" : "已关闭");
                    this.container.addView(Ui.toggleRow(this.context, "立即校时", false, new SystemLinkClick(this, 0)), this.itemParams(8));
                    // In this mode the field holds a String stored from outside this class, and it
                    // is shown as a note only while non-null.
                    if (this.refreshTask != null) {
                        this.addNote((String) this.refreshTask);
                    }
                }

                this.addSection("默认桌面", "设为默认后，按主页键就回到野菜桌面。系统设置里找不到第三方桌面的车机，点下面的按钮就能直接设好。");
                this.addInfo("现在的默认桌面", isLauncherAlready ? "野菜桌面 ✓" : "不是野菜");
                LinearLayout defaultGroup = this.helper.newGroup();
                // When the app is already the default launcher, the toggle loses its listener,
                // stops being clickable and is dimmed to 45% alpha, leaving only a status label.
                // Otherwise DefaultLauncherListener receives officialVersion.
                View defaultToggle = Ui.toggleRow(this.context, isLauncherAlready ? "已是默认桌面" : "设为默认桌面", !isLauncherAlready, new DefaultLauncherListener(this, officialVersion, 6));
                if (isLauncherAlready) {
                    defaultToggle.setOnClickListener(null);
                    defaultToggle.setClickable(false);
                    defaultToggle.setAlpha(0.45f);
                }
                defaultGroup.addView(defaultToggle);
                defaultGroup.addView(Ui.toggleRow(this.context, "打开系统设置", false, new SystemLinkClick(this, 1)), this.defaultParams());
                this.container.addView(this.helper.wrap(defaultGroup), this.helper.rowParams(0));
                break;
        }
    }

    /**
     * The left column holds title and description and takes the free width through weight 1. The
     * status label comes next, coloured onColor or offColor. The action button is added only when
     * granted is false, with launcher wrapped in a RunnableClick. Example: a missing grant yields
     * three children in the row, and a granted one yields two.
     */
    public void addStatusRow(String title, String desc, boolean granted, String buttonText, Runnable launcher) {
        ViewGroup row = this.helper.newGroup();
        LinearLayout left = new LinearLayout(this.context);
        left.setOrientation(LinearLayout.VERTICAL);
        left.addView(Ui.textView(this.context, title, 15.0F, Ui.titleColor));
        left.addView(Ui.textView(this.context, desc, 12.0F, Ui.bodyColor));
        row.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(Ui.textView(this.context, granted ? "✓ 已开" : "未开", 13.0F, granted ? Ui.onColor : Ui.offColor), this.helper.buttonParams(10));
        if (!granted) {
            row.addView(this.helper.newButton(buttonText, new RunnableClick(launcher, 3)), this.helper.buttonParams(10));
        }
        this.container.addView(row, this.helper.rowParams(8));
    }

    /**
     * Any throwable from startActivity, such as no activity on this device matching the intent,
     * becomes an on-page error that points the user to the system settings instead.
     */
    public void startSettingsIntent(Intent intent) {
        try {
            this.context.startActivity(intent);
        } catch (Throwable t) {
            this.addError("这台机器打不开这个系统页，请到系统设置里找「应用 → 野菜桌面」");
        }
    }

    /**
     * Below API 33 the card is informational only and returns early with no button. From API 33
     * on, the info line reports whether the Shizuku package holds WRITE_SECURE_SETTINGS according
     * to PackageManager.checkPermission. The button label depends on whether the vendor auto-run
     * activity resolves, and AutoRunClick receives both that flag and the intent.
     */
    public void addAutoStartCard() {
        if (BuildInfo.sdkVersion() < 33) {
            this.addInfo("开机自动启动", "安卓 13 以下不支持，重启后要手动启动");
            this.addHint("shizuku_boot_old", "Shizuku 在安卓 13 以下不能免 root 开机自启：车机每次真重启（不是休眠）后，打开 Shizuku 再点一次启动。有 root 的可以在 Shizuku 的设置里打开「开机启动（root）」。");
            return;
        }
        boolean hasWriteSecure = this.context.getPackageManager().checkPermission("android.permission.WRITE_SECURE_SETTINGS", "moe.shizuku.privileged.api") == PackageManager.PERMISSION_GRANTED;
        this.addInfo("开机自动启动", hasWriteSecure ? "Shizuku 能自己启动，还要系统允许它自启" : "还差权限：连上 Shizuku 后点「把权限一次给上」");
        this.addHint("shizuku_boot", "安卓 13 起 Shizuku 开机后会自己打开无线调试、自己启动，要满足这几样：① 上一次是用「通过无线调试启动」启动的；② 系统允许 Shizuku 开机自启——中兴车机在「自启管理」里把 Shizuku 打开，别的车机在系统的「自启动管理」「应用启动管理」里找；③ 车机开机后能马上自动连上 Wi-Fi（手机热点也行），而且这个 Wi-Fi 开无线调试时选过「始终允许」。开机后 Wi-Fi 连得慢的话会起不来，这时打开 Shizuku 点一次启动就好。");
        Intent zteAutoRun = new Intent("com.zte.heartyservice.intent.action.startActivity.AUTO_RUN_APP");
        // resolveActivity returning null means no activity handles this action, which selects the
        // app-info label instead.
        boolean hasZteService = this.context.getPackageManager().resolveActivity(zteAutoRun, 0) != null;
        ViewGroup row = this.helper.newGroup();
        String buttonText = hasZteService ? "去允许 Shizuku 自启" : "打开 Shizuku 的应用信息";
        row.addView(this.helper.newButton(buttonText, new AutoRunClick(this, hasZteService, zteAutoRun, 1)));
        this.container.addView(row, this.helper.rowParams(8));
    }
}
