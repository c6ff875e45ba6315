/*
 * Produces thumbnails through the Android 10 platform calls: one for a video file and one for a
 * content Uri.
 */
package settings;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.util.Size;

import java.io.File;
import java.io.IOException;

/** 安卓 10 起的缩略图：视频文件和媒体库条目。 */
public final class ThumbnailLoader {
    public static Bitmap loadFile(File file, Size size) throws IOException {
        // Passes a null cancellation signal, so the call cannot be cancelled; failures surface as
        // IOException.
        return ThumbnailUtils.createVideoThumbnail(file, size, null);
    }

    public static Bitmap loadUri(ContentResolver resolver, Uri uri, Size size) throws IOException {
        return resolver.loadThumbnail(uri, size, null);
    }
}
