package app.dispatch;

import android.util.Log;

import config.ConfigStore;
import config.LauncherConfig;
import web.WebClient;

/** Log helpers shared by the whole app. */
public class AppLog {

    /** Debug-level note with the failure attached. */
    public static void log(String msg, Throwable t, String tag) {
        Log.d(tag, msg + t, t);
    }

    public static void warn(String msg, Throwable t, String tag) {
        Log.w(tag, msg + t, t);
    }

    public static void logError(String msg, Throwable t, String tag) {
        Log.e(tag, msg + t, t);
    }

    /** "label" + number, e.g. join("类型", 5) -> "类型5". */
    public static String join(String label, int n) {
        return label + n;
    }

    public static String appendAndBuild(StringBuilder sb, String s, String tail) {
        return sb.append(s).append(tail).toString();
    }

    public static String appendCountAndBuild(int count, String tail, StringBuilder sb) {
        return sb.append(count).append(tail).toString();
    }

    /** Makes cfg the store's config, saves it and tells the listeners. */
    public static void commit(ConfigStore store, LauncherConfig cfg) {
        store.current = cfg;
        store.save(store.owner);
        store.notifyChanged();
    }

    /** Writes the web client's last outcome to the log. */
    public static void logState(WebClient client, String state) {
        Log.i("QuasanorWeb", "网络：" + state + "（数据第 " + client.tracker.generation + " 版）");
    }
}
