/*
 * Handles a choice from the home-key list: index i selects an entry of KeyType.HOME.keys, which is
 * written to the editable config's homeKey and then committed through AppLog.
 */
package app.feedback;

import java.util.function.IntConsumer;

import app.dispatch.AppLog;
import cn.elrerex.launcher.QuasanorApp;
import config.ConfigStore;
import quasanor.launcher.KeyType;

/** 主页键按一下做什么：存 KeyType.HOME 里选中的那个值到 homeKey。 */
public final class HomeKeyListener implements IntConsumer {
    public final int code;

    public HomeKeyListener(int code) {
        this.code = code;
    }

    @Override
    public void accept(int i) {
        ConfigStore store = QuasanorApp.instance.configs;
        store.edit().homeKey = KeyType.HOME.keys[i];
        AppLog.commit(store, store.current);
    }
}
