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
                PageController controller = (PageController) this.owner;
                ConfigStore store = controller.activity.configStore;
                LauncherConfig cfg = store.current();
                cfg.setLabel(this.flag, this.index, s);
                // Saves on every submitted text, not batched.
                Helpers.saveConfig(store, store.location);
                break;
            }
            default: {
                SettingsPage page = (SettingsPage) this.owner;
                ConfigStore store = page.store;
                LauncherConfig cfg = store.current();
                cfg.setLabel(this.flag, this.index, s);
                Helpers.saveConfig(store, store.location);
            }
        }
    }

    public final int kind;

    public final Object owner;

    public final boolean flag;

    public final int index;

}
