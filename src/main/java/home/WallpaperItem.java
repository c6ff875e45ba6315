/*
 * Pairs a wallpaper id with its file. isVideo judges only by the id's extension,
 * case-insensitively under the ROOT locale, so for example CLIP.MP4 counts as video.
 */
package home;

import java.io.File;

/** 一张壁纸（图片或视频）：id 是 filesDir/wallpapers 下的文件名。 */
public class WallpaperItem {
    public final String id;
    public final File file;

    public WallpaperItem(String id, File file) {
        this.id = id;
        this.file = file;
    }

    public boolean isVideo() {
        String n = id.toLowerCase(java.util.Locale.ROOT);
        return n.endsWith(".mp4") || n.endsWith(".webm") || n.endsWith(".mkv") || n.endsWith(".3gp");
    }
}
