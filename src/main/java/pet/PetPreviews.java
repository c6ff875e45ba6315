package pet;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.dispatch.TaskRunnable;

/** Decodes pet pictures off the main thread for PetPreviewView (result via TaskRunnable 5). */
public final class PetPreviews {
    static final ExecutorService executor = Executors.newSingleThreadExecutor();
    static final Handler main = new Handler(Looper.getMainLooper());
    static final Map<String, Future<?>> jobs = new ConcurrentHashMap<>();

    public static void load(PetPreviewView view, String id, File file, int maxPx) {
        view.loading = true;
        view.invalidate();
        jobs.put(id, executor.submit(() -> {
            Bitmap b;
            try {
                b = decode(null, file.getPath(), maxPx);
            } catch (RuntimeException | java.io.IOException e) {
                b = null; // unreadable: loading still ends ("没有图")
            }
            jobs.remove(id);
            if (!Thread.currentThread().isInterrupted()) {
                main.post(new TaskRunnable(5, view, b == null ? null : new PetFrame(id, b)));
            }
        }));
    }

    /** Stops a load still waiting or running for that pet. */
    public static void cancel(String id) {
        Future<?> f = jobs.remove(id);
        if (f != null) f.cancel(true);
    }

    /**
     * Decodes path (a file path, or with ctx a content:// / file:// Uri) with power-of-two sampling
     * so the longer side stays at or above maxPx; null when it is no picture.
     */
    public static Bitmap decode(Context ctx, String path, int maxPx) throws java.io.IOException {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (java.io.InputStream in = PetImporter.open(ctx, path)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= maxPx) sample *= 2;
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        try (java.io.InputStream in = PetImporter.open(ctx, path)) {
            return BitmapFactory.decodeStream(in, null, o);
        }
    }
}
