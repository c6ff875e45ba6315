package app.dispatch;

import android.view.View;

import config.LauncherConfig;
import settings.SettingsPage;

/** 快捷开关那一行：点一下按页面上显示的状态取反（TaskRunnable 1），再重建页面。 */
public final class SettingsBinder implements View.OnClickListener {
    public final SettingsPage host;
    /** The state the row showed when it was built. */
    public final LauncherConfig shown = new LauncherConfig();

    public SettingsBinder(SettingsPage host, boolean quickToggle) {
        this.host = host;
        shown.quickToggle = quickToggle;
    }

    @Override
    public void onClick(View v) {
        host.handler.post(new TaskRunnable(1, this, shown));
        host.handler.post(host::reload);
    }
}
