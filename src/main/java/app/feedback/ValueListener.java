/*
 * Applies a value chosen on the system page, by code. Code 5 writes only the car_volume prefs,
 * storing 1 for value 1 and 0 for anything else. The other codes edit the launcher config and
 * commit it, and code 4 or any unlisted code sets the performance tier.
 */
package app.feedback;

import android.content.Context;

import java.util.function.IntConsumer;

import app.dispatch.AppLog;
import config.LauncherConfig;

/**
 * 系统页的取值：0 桌面 DPI，1 锁屏后释放画中画，2 开机自启，3 自动同步网络时间，4 性能档位，
 * 5 车机音量方式（prefs car_volume/mode，1 是模拟音量键）。
 */
public final class ValueListener implements IntConsumer {
    public final LauncherSettingsPage page;
    public final int code;

    public ValueListener(LauncherSettingsPage page, int code) {
        this.page = page;
        this.code = code;
    }

    @Override
    public void accept(int v) {
        if (code == 5) {
            page.context.getApplicationContext().getSharedPreferences("car_volume", Context.MODE_PRIVATE).edit().putInt("mode", v == 1 ? 1 : 0).apply();
            return;
        }
        LauncherConfig cfg = page.store.edit();
        switch (code) {
            case 0:
                // DPI is clamped to 100..500, so 80 becomes 100 and 640 becomes 500.
                cfg.customDpi = Math.max(100, Math.min(500, v));
                break;
            // These switches are on only for value 1; any other value turns them off.
            case 1: cfg.releaseOnLock = v == 1; break;
            case 2: cfg.autoStart = v == 1; break;
            case 3: cfg.autoTimeSync = v == 1; break;
            default: cfg.performanceTier = v; break;
        }
        AppLog.commit(page.store, page.store.current);
        if (code == 0) {
            // The settings screen takes the new dpi when recreated; the resident parts on refresh.
            page.store.broadcastRefresh();
            page.activity.recreate();
        }
    }
}
