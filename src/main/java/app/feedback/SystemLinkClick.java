/*
 * Handles the system page's buttons by code. Code 0 disables the button and starts a background
 * HEAD request whose Date header becomes the system time. Success or failure becomes a note
 * through done, which stores it on the page host and the page and then reloads the page. Code 2
 * resets the custom dpi to 0, commits, broadcasts a refresh and recreates the activity. Code 1
 * opens the home settings, and any other code opens the home activity's windows page.
 */
package app.feedback;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.dispatch.AppLog;
import cloud.BackgroundExecutor;
import cn.elrerex.launcher.HomeActivity;
import net.Http;

/**
 * 系统页的按钮：0 立即校时（按更新服务器的时间设系统时间，结果写在校时那一节下面），
 * 1 打开系统的默认桌面设置，2 DPI 恢复跟随本机，3 去桌面的「高级功能 → 窗口」。
 */
public final class SystemLinkClick implements View.OnClickListener {
    public final LauncherSettingsPage page;
    public final int code;

    public SystemLinkClick(LauncherSettingsPage page, int code) {
        this.page = page;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        switch (code) {
            case 0:
                // The button is not re-enabled here, so a second tap cannot start another sync;
                // done reloads the page afterwards.
                v.setEnabled(false);
                syncTime(page.context);
                return;
            case 1: {
                Intent home = new Intent(Settings.ACTION_HOME_SETTINGS);
                // Falls back to general settings when no activity handles the home-settings
                // intent.
                page.startSettingsIntent(home.resolveActivity(page.context.getPackageManager()) != null ? home : new Intent(Settings.ACTION_SETTINGS));
                return;
            }
            case 2:
                page.store.edit().customDpi = 0;
                AppLog.commit(page.store, page.store.current);
                page.store.broadcastRefresh();
                page.activity.recreate();
                return;
            default:
                page.activity.startActivity(new Intent(page.context, HomeActivity.class).putExtra("page", "windows")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /**
     * 立即校时: sets the system time from the update server's Date header; the result shows on the
     * page (none for the sync after boot, ActionReceiver 10).
     */
    public void syncTime(Context ctx) {
        BackgroundExecutor.execute(() -> {
            HttpURLConnection c = (HttpURLConnection) new URL(Http.url("https://update.launcher.example/")).openConnection();
            c.setRequestMethod("HEAD");
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            try {
                c.getResponseCode();
                long t = c.getDate();
                // A missing Date header gives 0, so the failure callback runs instead of the clock
                // being set to the epoch.
                if (t <= 0) throw new java.io.IOException("服务器没给时间");
                // SET_TIME: only a platform-signed build (where this row shows) holds it.
                ctx.getSystemService(AlarmManager.class).setTime(t);
                return t;
            } finally {
                // Disconnect runs whether the request, the date check or setTime throws.
                c.disconnect();
            }
        }, value -> done("已校时：" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date((Long) value))),
                (msg, e) -> done("校时没成功：" + msg));
    }

    void done(String note) {
        if (page == null) return;
        if (page.activity instanceof cn.elrerex.launcher.SettingsActivity) {
            ((cn.elrerex.launcher.SettingsActivity) page.activity).pageHost.note = note;
        }
        page.refreshTask = note;
        page.reload();
    }
}
