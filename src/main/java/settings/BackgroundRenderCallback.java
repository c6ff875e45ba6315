/*
 * Puts a rendered background bitmap on its target, but only if the render is still current: the
 * generation captured when the callback was made must equal the target's renderGeneration at
 * delivery, so results from older rounds are dropped.
 */
package settings;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import cn.elrerex.launcher.HomeActivity;
import config.LauncherConfig;
import net.ValueCallback;

/** 背景（设置页的预览或桌面）画好了：只有还是最新那一轮（generation 没变）才放上去，旧的结果丢掉。 */
public final class BackgroundRenderCallback implements ValueCallback {
    /** The MapPage (kind 0, its preview) or the HomeActivity (kind 1, its background). */
    public final Object page;
    public final int generation;
    public final String program;
    public final LauncherConfig config;
    public final int kind;

    public BackgroundRenderCallback(Object page, int generation, String program, LauncherConfig config, int kind) {
        this.page = page;
        this.generation = generation;
        this.program = program;
        this.config = config;
        this.kind = kind;
    }

    @Override
    public void accept(Object value) {
        // Kind 1 targets the home activity's root view background; any other kind is treated as a
        // MapPage preview.
        if (kind == 1) {
            HomeActivity home = (HomeActivity) page;
            if (generation == home.renderGeneration) home.root.setBackground(new BitmapDrawable(home.getResources(), (Bitmap) value));
            return;
        }
        MapPage page = (MapPage) this.page;
        // The preview is also skipped when the page has no image view yet or when the static
        // MapPage.program changed since this render began.
        if (generation == page.renderGeneration && page.mapLayer != null && program.equals(MapPage.program)) {
            page.mapLayer.setImageBitmap((Bitmap) value);
        }
    }
}
