/*
 * Resolves wallpaper ids to files in the app's private wallpapers folder. It accepts only plain
 * names without a slash or leading dot, and only existing regular files.
 */
package home;

import android.content.Context;

import java.io.File;

/** 按 id 找壁纸文件。 */
public class WallpaperLoader {
    private static File dir(Context ctx) {
        return new File(ctx.getApplicationContext().getFilesDir(), "wallpapers");
    }

    /** 文件还在就给出这张壁纸，否则 null（id 不能带路径）。 */
    public static WallpaperItem fromId(Context ctx, String id) {
        if (id == null || id.isEmpty() || id.contains("/") || id.startsWith(".")) return null;
        File f = new File(dir(ctx), id);
        return f.isFile() ? new WallpaperItem(id, f) : null;
    }
}
