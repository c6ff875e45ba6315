package app.feedback;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import shizuku.ShizukuBridge;

/** Shizuku 开机自启：有中兴的自启管理就去那里，否则打开 Shizuku 的应用信息。 */
public final class AutoRunClick implements View.OnClickListener {
    public final LauncherSettingsPage page;
    public final boolean hasZte;
    public final Intent zteIntent;
    public final int code;

    public AutoRunClick(LauncherSettingsPage page, boolean hasZte, Intent zteIntent, int code) {
        this.page = page;
        this.hasZte = hasZte;
        this.zteIntent = zteIntent;
        this.code = code;
    }

    @Override
    public void onClick(View v) {
        page.startSettingsIntent(hasZte ? zteIntent
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + ShizukuBridge.PACKAGE)));
    }
}
