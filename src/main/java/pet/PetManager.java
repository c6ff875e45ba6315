package pet;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.dispatch.TaskRunner;

/** Keeps PetCache in step with the files (TaskRunner 3) and runs the cloud sync one at a time (TaskRunner 4). */
public final class PetManager {
    public static volatile Context context;
    /** A PetTask(1) is running; queued asks for one more run after it. Main thread only. */
    public static boolean busy, queued;
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static void start(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        DeviceMonitor.start(context);
        handler.post(new TaskRunner(3));
        sync();
    }

    /** Asks for a cloud sync (queued if one runs). */
    public static void sync() {
        handler.post(new TaskRunner(4));
    }

    /** Rescans the pet folders: ids with a picture are cached. */
    public static void refresh() {
        Context ctx = context;
        if (ctx == null) return;
        HashSet<String> found = new HashSet<>();
        File[] dirs = PetStorage.root(ctx).listFiles();
        if (dirs != null) {
            for (File d : dirs) {
                if (PetStorage.image(ctx, d.getName()).isFile()) found.add(d.getName());
            }
        }
        PetCache.ids.retainAll(found);
        PetCache.ids.addAll(found);
    }
}
