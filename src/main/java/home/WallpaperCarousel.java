/*
 * Reads the carousel's per-slot state. slotKey picks the day or night name. items resolves that
 * slot's configured ids to wallpaper files that still exist. The shown time comes from the
 * application context's prefs, so any context reads the same store.
 */
package home;

import android.content.Context;

import java.util.ArrayList;

import config.LauncherConfig;

/**
 * 壁纸轮播的状态。偏好 "wall_carousel" 里按时段存：cur_&lt;slot&gt; 现在这张的 id，
 * at_&lt;slot&gt; 上次换的时间，shown_&lt;slot&gt; 这张已亮屏显示的毫秒数。
 */
public class WallpaperCarousel {
    /** 视频壁纸被挡住时停着，改按时间换。 */
    public static volatile boolean coveredPaused;

    public static String slotKey(boolean night) {
        return night ? "night" : "day";
    }

    /** 这个时段里还在的壁纸，按设置里的顺序。 */
    public static ArrayList<WallpaperItem> items(Context ctx, LauncherConfig cfg, boolean night) {
        ArrayList<WallpaperItem> out = new ArrayList<>();
        // Ids the loader rejects or whose file is gone are skipped, so the list can be shorter
        // than the config, or empty.
        for (String id : night ? cfg.nightWallpapers : cfg.dayWallpapers) {
            WallpaperItem it = WallpaperLoader.fromId(ctx, id);
            if (it != null) out.add(it);
        }
        return out;
    }

    public static int videoCount(Context ctx, LauncherConfig cfg, boolean night) {
        int n = 0;
        // Resolves the whole list again on every call.
        for (WallpaperItem it : items(ctx, cfg, night)) if (it.isVideo()) n++;
        return n;
    }

    public static long shownMillis(Context ctx, boolean night) {
        // Defaults to 0 while the slot has no recorded time.
        return ctx.getApplicationContext().getSharedPreferences("wall_carousel", Context.MODE_PRIVATE)
                .getLong("shown_" + slotKey(night), 0L);
    }
}
