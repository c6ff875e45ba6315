package web;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import app.dispatch.TaskRunnable;
import cloud.Account;
import cn.elrerex.launcher.QuasanorApp;
import net.Http;
import util.RequestTracker;
import util.ResultListener;

/**
 * JSON documents from the server with a cache: a listener first gets the cached copy, then the
 * live one (handed back on the main thread by TaskRunnable 8). state is the last outcome, for the log.
 */
public final class WebClient {
    public final Context context;
    public final RequestTracker tracker = new RequestTracker();
    public volatile String state = "空闲";
    final Map<String, String> cache = new ConcurrentHashMap<>();
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());

    public WebClient(Context context) {
        this.context = context;
    }

    public void load(String path, ResultListener listener) {
        String cached = cache.get(path);
        if (cached != null) listener.onResult(cached, false);
        executor.execute(() -> {
            try {
                Account account = QuasanorApp.instance.account;
                String token = account.isLoggedIn() ? account.get("token") : null;
                String json = Http.request("GET", path, null, token).toString();
                if (!json.equals(cache.put(path, json))) tracker.generation++;
                state = "好了：" + path;
                Consumer<String> deliver = text -> listener.onResult(text, true);
                main.post(new TaskRunnable(8, deliver, json));
            } catch (IOException | RuntimeException e) {
                state = "失败：" + path + " " + e.getMessage();
            }
        });
    }

    /** Drops the cached documents; the next load fetches everything anew. */
    public void reset() {
        cache.clear();
        tracker.generation++;
        state = "已重置";
    }
}
