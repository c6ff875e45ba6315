package core;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.dispatch.TaskRunnable;
import pet.PetPreviews;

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

    /** 按 2 的幂缩小（PetPreviews.decode）；读不出来返回 null。 */
    public Bitmap load(String path) {
        try {
            return PetPreviews.decode(null, path, maxSize);
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
