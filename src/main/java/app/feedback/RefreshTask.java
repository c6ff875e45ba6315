/*
 * Runs one permission-page action chosen by code: a reload, opening a system or vendor settings
 * screen, or a runtime permission request. Screens go through open, which starts the first intent
 * that resolves and otherwise the last one, usually the app details page or general settings.
 * Permission requests go through request, which marks the first permission as asked in the
 * perm_asked prefs. Later, if that permission was refused for good, a dialog points the user at
 * settings instead of a request that the system would refuse without showing anything. Each
 * request code is 100 plus the action code.
 */
package app.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.system.LyricNotificationListener;

/**
 * 权限页的动作：11 重建权限页；其余各自打开它那一项的系统页，或者请系统弹权限框。
 * 0/1 小米自启动、省电策略，2 默认桌面，3 悬浮窗，4 车机工具（装悬浮地图），5 通知使用权，
 * 6 读音频，7 定位，8 蓝牙，9 麦克风，10 安装未知应用，12 电池无限制，13 使用情况访问，14 修改系统设置。
 */
public final class RefreshTask implements Runnable {
    public final LauncherSettingsPage page;
    public final int code;

    public RefreshTask(LauncherSettingsPage page, int code) {
        this.page = page;
        this.code = code;
    }

    @Override
    public void run() {
        Activity a = page.activity;
        String pkg = a.getPackageName();
        Uri self = Uri.parse("package:" + pkg);
        // Fallback for the vendor screens in cases 0 and 1, which may not resolve on a given
        // device.
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, self);
        switch (code) {
            case 11: page.reload(); return;
            case 0: open(new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")), details); return;
            case 1: open(new Intent().setComponent(new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"))
                    .putExtra("package_name", pkg).putExtra("package_label", a.getApplicationInfo().loadLabel(a.getPackageManager())), details); return;
            // Not every device offers a home-settings screen, so general settings is the fallback.
            case 2: open(new Intent(Settings.ACTION_HOME_SETTINGS), new Intent(Settings.ACTION_SETTINGS)); return;
            case 3: open(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, self)); return;
            case 4: ((SettingsActivity) a).showPage("market"); return;
            case 5: {
                Intent list = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                // API 30 added a detail screen for a single listener component; older versions can
                // only show the full list.
                if (Build.VERSION.SDK_INT >= 30) {
                    open(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS).putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                            new ComponentName(a, LyricNotificationListener.class).flattenToString()), list);
                } else {
                    open(list);
                }
                return;
            }
            // API 33 split media reading into typed permissions, so audio needs READ_MEDIA_AUDIO
            // from that version on.
            case 6: request(Build.VERSION.SDK_INT >= 33 ? "android.permission.READ_MEDIA_AUDIO" : "android.permission.READ_EXTERNAL_STORAGE"); return;
            case 7: request("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"); return;
            case 8: request("android.permission.BLUETOOTH_CONNECT"); return;
            case 9: request("android.permission.RECORD_AUDIO"); return;
            case 10: open(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, self)); return;
            case 12: open(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, self), new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); return;
            case 13: open(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)); return;
            // Code 14 and any unlisted code land here.
            default: open(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, self)); return;
        }
    }

    /** Starts the first intent that resolves; the last one is tried anyway (an error row if it fails). */
    void open(Intent... intents) {
        // The loop stops one short of the end, so the last intent is started without a resolve
        // check.
        for (int i = 0; i < intents.length - 1; i++) {
            if (page.activity.getPackageManager().resolveActivity(intents[i], android.content.pm.PackageManager.MATCH_DEFAULT_ONLY) != null) {
                page.startSettingsIntent(intents[i]);
                return;
            }
        }
        page.startSettingsIntent(intents[intents.length - 1]);
    }

    /**
     * Asks the system for runtime permissions. Once asked and refused for good, the system shows
     * no dialog any more, so the app's own dialog points at the settings screen instead.
     */
    void request(String... perms) {
        Activity a = page.activity;
        android.content.SharedPreferences asked = a.getSharedPreferences("perm_asked", Context.MODE_PRIVATE);
        // A permission that was asked before and no longer needs a rationale would be refused
        // without a dialog. A first request also needs no rationale, which is why the asked flag
        // is required to tell the two cases apart.
        if (asked.getBoolean(perms[0], false) && !a.shouldShowRequestPermissionRationale(perms[0])) {
            new AlertDialog.Builder(a).setTitle("系统不再弹框了")
                    .setMessage("这项之前被拒绝过，要到系统的「应用信息 → 权限」里打开。")
                    .setPositiveButton("去设置", new PermissionSettingsListener(page, 0))
                    .setNegativeButton("取消", null).show();
            return;
        }
        // Only perms[0] is tracked, so the coarse location permission shares the fine one's flag.
        asked.edit().putBoolean(perms[0], true).apply();
        // Code 6, for example, gives request code 106.
        a.requestPermissions(perms, 100 + code);
    }
}
