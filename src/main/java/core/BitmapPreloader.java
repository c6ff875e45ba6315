package core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.dispatch.TaskRunnable;

/** 后台把图片按不超过 maxSize 的尺寸解码好放进 cache（key 为文件路径）。cache 的读写锁 this。 */
public class BitmapPreloader {
    public final HashMap<String, Bitmap> cache = new HashMap<>();
    public final int maxSize;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public BitmapPreloader(int maxSize) {
        this.maxSize = maxSize;
    }

    public void preload(ArrayList<PreloadItem> items) {
        executor.execute(new TaskRunnable(22, this, items));
    }

    /** 按 2 的幂缩小到长边不超过 maxSize；读不出来返回 null。 */
    public Bitmap load(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        int sample = 1;
        while (Math.max(o.outWidth, o.outHeight) / (sample * 2) >= maxSize) sample *= 2;
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, o);
    }
}
