package app.dispatch;

import android.content.Context;

import config.ConfigStore;

/** Saves the store's config under the owner's files dir and tells the listeners. */
public class ConfigSaver {
    public static void save(ConfigStore store, Context owner) {
        AppLog.commit(store, store.current);
    }
}
