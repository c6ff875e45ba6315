package settings;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cloud.BackgroundExecutor;
import cloud.Cloud;
import cn.elrerex.launcher.QuasanorApp;
import config.LauncherConfig;

@RunWith(RobolectricTestRunner.class)
public class WallpaperGalleryTest {
    static void idleWorkers() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundExecutor.pool;
        Cloud.until(() -> pool.getCompletedTaskCount() == pool.getTaskCount());
    }

    @Test
    public void thumbnailsLoadAndOnlyTheLatestBuildReportsAnUnreadableVideo() throws Exception {
        File dir = new File(QuasanorApp.instance.getFilesDir(), "wallpapers");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.png"))) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        new FileOutputStream(new File(dir, "bad.mp4")).close();
        LauncherConfig cfg = QuasanorApp.instance.configs.current();
        cfg.dayWallpapers.add("a.png");
        cfg.nightWallpapers.add("bad.mp4");
        MapPage page = (MapPage) Cloud.open("map").page;
        idleWorkers();
        ImageView a = Cloud.find(page.container, ImageView.class).stream().filter(v -> "a.png".equals(String.valueOf(v.getContentDescription()))).findFirst().get();
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) a.getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth()); // 96 dp -> 192 px asked, decoded at 384: sample 4
        assertTrue(page.thumbNote.getText().toString(), page.thumbNote.getText().toString().startsWith("读不出来："));
        // A rebuild while the old build's error is still on its way: the stale error is not shown.
        page.reload();
        cfg.nightWallpapers.clear();
        page.reload();
        idleWorkers();
        assertEquals("", page.thumbNote.getText().toString());
        new FileOutputStream(new File(dir, "bad.png")).close();
        org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
        cfg.nightWallpapers.add("bad.png");
        page.reload();
        idleWorkers();
        assertEquals("读不出来：bad.png", page.thumbNote.getText().toString());
    }
}
