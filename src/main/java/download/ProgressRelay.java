package download;

import android.os.Handler;
import android.os.Looper;

import common.ProgressListener;

/**
 * Passes download progress from the worker to a ProgressListener on the main thread, at most once
 * per {@link #stepPercent} percent (and always at the end).
 */
public final class ProgressRelay {
    public final long expected;
    public final ProgressListener listener;
    public final int stepPercent;
    final Handler main = new Handler(Looper.getMainLooper());
    int lastPercent = -100;
    long lastDone = -262144L;

    public ProgressRelay(long expected, ProgressListener listener, int stepPercent) {
        this.expected = expected;
        this.listener = listener;
        this.stepPercent = Math.max(1, stepPercent);
    }

    /** done bytes so far; total from the server when known (else the expected size). */
    public void update(long done, long total, boolean finished) {
        long t = total > 0 ? total : expected;
        if (!finished) {
            if (t > 0) {
                int percent = (int) Math.min(100L, done * 100L / t);
                if (percent - lastPercent < stepPercent) return;
                lastPercent = percent;
            } else {
                // Size unknown: every 256 KiB.
                if (done - lastDone < 262144L) return;
                lastDone = done;
            }
        }
        main.post(() -> listener.onProgress(done, t));
    }
}
