package app.dispatch;

import config.ConfigStore;
import config.LauncherConfig;
import panel.PanelCallback;
import settings.SettingsPage;

public final class TextCallback implements PanelCallback {

    public TextCallback(Object owner, boolean flag, int index, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.flag = flag;
        this.index = index;
    }

    @Override
    public final void onText(String s) {
        // Kind 0 owners are PageControllers, and other kinds are SettingsPages. Both set the label
        // and persist the config immediately.
        switch (this.kind) {
            case 0: {
                PageController holder = (PageController) this.owner;
                ConfigStore host = holder.activity.configStore;
                LauncherConfig cfg = host.current();
                cfg.setLabel(this.flag, this.index, s);
                // Saves on every submitted text, not batched.
                Helpers.saveConfig(host, host.location);
                break;
            }
            default: {
                SettingsPage submitter = (SettingsPage) this.owner;
                ConfigStore host = submitter.store;
                LauncherConfig cfg = host.current();
                cfg.setLabel(this.flag, this.index, s);
                Helpers.saveConfig(host, host.location);
            }
        }
    }

    public final int kind;

    public final Object owner;

    public final boolean flag;

    public final int index;

}
