/*
 * Immutable holder for a picture or video source, given by a file or a uri, and flagged as video
 * or not.
 */
package settings;

import android.net.Uri;

import java.io.File;

/** 一张图片或一段视频：本地文件（file）或媒体库里的条目（uri）。 */
public final class MediaItem {
    public final File file;
    public final Uri uri;
    public final boolean video;

    public MediaItem(File file, Uri uri, boolean video) {
        this.file = file;
        this.uri = uri;
        this.video = video;
    }
}
