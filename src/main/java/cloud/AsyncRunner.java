package cloud;

import java.util.concurrent.atomic.AtomicBoolean;

import net.BackgroundTask;

/**
 * Runs a task with a deadline: exactly one of onValue (the answer came in time) or giveUp
 * (failure or {@link #TIMEOUT_MS} passed) runs, on the main thread.
 */
public final class AsyncRunner {
    public static final long TIMEOUT_MS = 8000L;

    public static void run(BackgroundTask task, ValueSink onValue, Runnable giveUp) {
        AtomicBoolean done = new AtomicBoolean();
        Runnable timeout = () -> {
            if (done.compareAndSet(false, true)) giveUp.run();
        };
        BackgroundExecutor.mainHandler.postDelayed(timeout, TIMEOUT_MS);
        BackgroundExecutor.execute(task, value -> {
            if (done.compareAndSet(false, true)) {
                BackgroundExecutor.mainHandler.removeCallbacks(timeout);
                onValue.accept(value);
            }
        }, (msg, e) -> {
            BackgroundExecutor.mainHandler.removeCallbacks(timeout);
            timeout.run();
        });
    }
}
