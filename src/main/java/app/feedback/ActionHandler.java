package app.feedback;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import java.util.HashSet;

import app.debug.dump.ShizukuConnection;
import app.debug.dump.ShizukuManager;
import cloud.BackgroundExecutor;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.system.LyricNotificationListener;
import quasanor.launcher.BuildInfo;
import shell.IPrivService;
import shizuku.ShizukuBridge;

/**
 * 权限页的按钮：0 重启野菜桌面，1/3 打开 Shizuku，2 去车机工具，4 向 Shizuku 要授权，
 * 5 借 Shizuku 把权限一次给上，6 重新走一遍权限引导。
 */
public final class ActionHandler implements View.OnClickListener {
    /** The permission guide is running: it comes back after each return to the page. */
    public static boolean guiding;
    static final HashSet<Integer> skipped = new HashSet<>();

    public final LauncherSettingsPage page;
    public final int code;

    public ActionHandler(LauncherSettingsPage page, int code) {
        this.page = page;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        Context ctx = page.context;
        switch (code) {
            case 0: {
                ShizukuManager.markRestart(ctx);
                PendingIntent again = PendingIntent.getActivity(ctx, 1, new Intent(ctx, HomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
                ctx.getSystemService(AlarmManager.class).set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 800, again);
                page.activity.finishAffinity();
                Process.killProcess(Process.myPid());
                return;
            }
            case 2: ((SettingsActivity) page.activity).showPage("market"); return;
            case 4: ShizukuManager.requestPermission(ctx); return;
            case 5: {
                IPrivService svc = ShizukuConnection.service;
                if (svc == null) {
                    page.showMessage("Shizuku 还没连上");
                    return;
                }
                v.setEnabled(false);
                BackgroundExecutor.execute(() -> {
                            try {
                                // The listener component goes along so notification access is granted too.
                                return svc.grantAppPermissions(new ComponentName(ctx, LyricNotificationListener.class).flattenToString());
                            } catch (android.os.RemoteException e) {
                                throw new java.io.IOException("Shizuku 断了", e);
                            }
                        },
                        r -> {
                            new AlertDialog.Builder(page.activity).setTitle("一次给上的结果")
                                    .setMessage(r == null || "".equals(r) ? "权限都给上了" : String.valueOf(r)).setPositiveButton("好", null).show();
                            page.reload();
                        },
                        (msg, e) -> { page.showMessage("没给上：" + msg); page.reload(); });
                return;
            }
            case 6:
                guiding = true;
                skipped.clear();
                guide(page);
                return;
            default:
                if (!BuildInfo.launch(ctx, ShizukuBridge.PACKAGE)) page.showMessage("没找到 Shizuku，先到「车机工具」里装");
        }
    }

    /** Shows the next permission that is still off (and not skipped); ends when none is left. */
    public static void guide(LauncherSettingsPage page) {
        Context ctx = page.context;
        boolean notif;
        try {
            notif = ctx.getSystemService(NotificationManager.class)
                    .isNotificationListenerAccessGranted(new ComponentName(ctx, LyricNotificationListener.class));
        } catch (Throwable t) {
            notif = false;
        }
        Object[][] steps = {
                {"设为默认桌面", "按主页键回野菜", BuildInfo.isDefaultLauncher(ctx), 2},
                {"悬浮窗", "悬浮野菜键、小白点", Settings.canDrawOverlays(ctx), 3},
                {"通知使用权", "歌词、媒体卡片", notif, 5},
                {"定位", "天气、顶栏 GPS", ctx.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED, 7},
                {"电池无限制", "省电时不被系统停掉", BuildInfo.isBatteryUnrestricted(ctx), 12},
        };
        for (int i = 0; i < steps.length; i++) {
            Object[] s = steps[i];
            int step = (Integer) s[3];
            if ((Boolean) s[2] || skipped.contains(step)) continue;
            new AlertDialog.Builder(page.activity).setTitle("权限引导 " + (i + 1) + "/" + steps.length)
                    .setMessage(s[0] + "：" + s[1] + "。点「去开」到系统里打开，开完返回接着下一项。")
                    .setPositiveButton("去开", (d, w) -> new RefreshTask(page, step).run())
                    .setNeutralButton("跳过", (d, w) -> { skipped.add(step); guide(page); })
                    .setNegativeButton("结束", (d, w) -> guiding = false)
                    .setCancelable(false).show();
            return;
        }
        guiding = false;
        page.showMessage("引导走完了");
    }
}
