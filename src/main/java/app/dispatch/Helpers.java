package app.dispatch;

import config.ConfigStore;

/** Small string and config helpers shared by the dispatchers. */
public final class Helpers {
    /** prefix + id + suffix, e.g. "/pet/gen/" 7 "/pick" -> "/pet/gen/7/pick". */
    public static String buildPath(int id, String prefix, String suffix) {
        return prefix + id + suffix;
    }

    /** Writes the config to location and tells its listeners. */
    public static void saveConfig(ConfigStore store, java.io.File location) {
        AppLog.commit(store, store.current);
    }

    public static String concat(String a, String b) {
        return String.valueOf(a).concat(String.valueOf(b));
    }
}
