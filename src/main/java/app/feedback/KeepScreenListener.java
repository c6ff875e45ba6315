/*
 * Stores the keep-screen-on switch in the launcher config, where 1 means on and any other value
 * off, and in the official build mirrors it into system settings. Turning it on saves the current
 * screen-off timeout and stay-on-while-plugged value in the keep_screen prefs before overwriting
 * them. Turning it off writes those saved values back and clears the prefs, so a second off with
 * nothing saved changes nothing.
 */
package app.feedback;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.function.IntConsumer;

import app.dispatch.AppLog;

/**
 * 保持亮屏。公签版还改系统设置：息屏时间改成永不、充电时保持唤醒，原值记在 prefs keep_screen，
 * 关掉时还原。普通版只存开关，野菜在前台时自己保持亮屏。
 */
public final class KeepScreenListener implements IntConsumer {
    public final LauncherSettingsPage page;
    public final boolean official;
    public final int code;

    public KeepScreenListener(LauncherSettingsPage page, boolean official, int code) {
        this.page = page;
        this.official = official;
        this.code = code;
    }

    @Override
    public void accept(int i) {
        boolean on = i == 1;
        page.store.edit().keepScreenOn = on;
        AppLog.commit(page.store, page.store.current);
        if (!official) return;
        ContentResolver cr = page.context.getContentResolver();
        SharedPreferences saved = page.context.getSharedPreferences("keep_screen", Context.MODE_PRIVATE);
        try {
            if (on) {
                // Only the first on saves anything; otherwise a repeated on would record the
                // already overwritten values as the originals.
                if (!saved.contains("timeout")) {
                    saved.edit().putInt("timeout", Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, 60000))
                            .putInt("stayOn", Settings.Global.getInt(cr, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0)).apply();
                }
                Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, Integer.MAX_VALUE);
                // 7 combines the platform's AC, USB and wireless plug flags, so the screen stays
                // awake on any charger.
                Settings.Global.putInt(cr, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 7);
            } else if (saved.contains("timeout")) {
                Settings.System.putInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, saved.getInt("timeout", 60000));
                Settings.Global.putInt(cr, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, saved.getInt("stayOn", 0));
                saved.edit().clear().apply();
            }
        } catch (RuntimeException e) {
            page.showMessage("系统设置没改成：" + e.getMessage());
        }
    }
}
