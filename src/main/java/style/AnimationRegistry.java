package style;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.dispatch.TaskRunnable;
import app.feedback.PropertyAnimator;
import net.Http;
import quasanor.launcher.AccessoryRef;

/** Downloaded accessories (font files): one download per id (TaskRunnable 26 on a worker, 27 on main). */
public final class AnimationRegistry {
    public static final Set<String> pending = ConcurrentHashMap.newKeySet();
    public static final Map<String, PropertyAnimator> listeners = new ConcurrentHashMap<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static File file(Context ctx, AccessoryRef ref) {
        return new File(ctx.getFilesDir(), "fonts/" + ref.id + ".ttf");
    }

    /** Starts the download unless the file is here or one is running; the listener hears the end. */
    public static void request(Context ctx, AccessoryRef ref, PropertyAnimator listener) {
        if (file(ctx, ref).isFile()) {
            listener.onProgress(1f, null, true);
            return;
        }
        listeners.put(ref.id, listener);
        if (pending.add(ref.id)) {
            listener.onProgress(0f, null, false);
            executor.execute(new TaskRunnable(26, ctx.getApplicationContext(), ref));
        }
    }

    /** Stores the font file from the server; a missing one throws "HTTP 404 ...". */
    public static void fetch(Context ctx, AccessoryRef ref) throws IOException {
        Http.download(ref.path(), file(ctx, ref), null);
    }
}
