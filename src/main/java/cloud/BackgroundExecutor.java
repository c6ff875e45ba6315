/*
 * Runs a BackgroundTask on one of three daemon worker threads and posts the outcome back to the
 * main looper. A value goes to the ValueSink through a TaskRunnable of kind 3. A failure goes to
 * the FailureCallback with a message, or only to the log when no callback is given.
 */
package cloud;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.dispatch.TaskRunnable;
import net.BackgroundTask;
import net.FailureCallback;

/** Runs a BackgroundTask on a worker; the value (TaskRunnable 3) or the error comes back on the main thread. */
public final class BackgroundExecutor {
    /**
     * Daemon threads so the pool never keeps the process alive; at most three tasks run at once
     * and the rest wait in the queue.
     */
    public static final ExecutorService pool = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "quasanor-cloud");
        t.setDaemon(true);
        return t;
    });
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void execute(BackgroundTask task, ValueSink onValue, FailureCallback onError) {
        pool.execute(() -> {
            Object value;
            try {
                value = task.run();
            } catch (Throwable t) {
                // Any Throwable, even an Error, becomes an Exception for the callback, and a null
                // message falls back to the class's simple name.
                Exception e = t instanceof Exception ? (Exception) t : new Exception(t);
                String msg = t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName();
                if (onError != null) mainHandler.post(() -> onError.onError(msg, e));
                else Log.w("LauncherCloud", "后台任务失败：" + msg, t);
                return;
            }
            if (onValue != null) mainHandler.post(new TaskRunnable(3, onValue, value));
        });
    }
}
