/*
 * Turns a selected index from a settings choice into one edit on the host page's ConfigStore. The
 * type set at construction picks which setting changes. Each branch edits the store and then
 * commits its current state through AppLog.commit, and the order matters because the commit must
 * see the edit. Switches map index 1 to on, except type 1, where index 0 means follow the system.
 */
package app.feedback;

import java.util.function.IntConsumer;

import config.ConfigStore;
import config.LauncherConfig;
import settings.SettingsPage;
import app.dispatch.AppLog;

public final class SettingsIntSetter implements IntConsumer {
    public final int type;
    public final SettingsPage host;

    public SettingsIntSetter(SettingsPage owner, int type) {
        this.type = type;
        this.host = owner;
    }

    @Override
    public final void accept(int i) {
        switch (this.type) {
            case 0:
                ConfigStore config = this.host.store;
                config.edit().compactMode = (i == 1);
                AppLog.commit(config,  config.current);
                return;
            case 1:
                config = this.host.store;
                // Inverted compared with the other switches: index 0 turns followSystem on.
                config.edit().followSystem = (i == 0);
                AppLog.commit(config,  config.current);
                return;
            case 2:
                config = this.host.store;
                config.edit().showHints = (i == 1);
                AppLog.commit(config,  config.current);
                return;
            case 3:
                config = this.host.store;
                // Index 1 stores "main", and every other index stores "window".
                config.edit().openTarget = ((i == 1) ? "main" : "window");
                AppLog.commit(config,  config.current);
                return;
            case 4:
                config = this.host.store;
                // Stores the raw index without any range check.
                config.edit().sizeIndex = i;
                AppLog.commit(config,  config.current);
                return;
            case 5:
                config = this.host.store;
                // The index selects from LauncherConfig.STYLES. An index outside that array throws
                // before anything is committed.
                config.edit().style = LauncherConfig.STYLES[i];
                AppLog.commit(config,  config.current);
                return;
            case 6:
                config = this.host.store;
                config.edit().extraEnabled = (i == 1);
                AppLog.commit(config,  config.current);
                return;
            case 7:
                config = this.host.store;
                // The index selects from LauncherConfig.ANIMATIONS and is bound by its length in
                // the same way.
                config.edit().animation = LauncherConfig.ANIMATIONS[i];
                AppLog.commit(config,  config.current);
                return;
            // Type 8, and any type not listed above, sets speedIndex.
            default:
                config = this.host.store;
                config.edit().speedIndex = i;
                AppLog.commit(config,  config.current);
                return;
        }
    }
}
