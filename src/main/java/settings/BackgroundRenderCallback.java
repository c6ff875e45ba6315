package settings;

import android.graphics.Bitmap;

import config.LauncherConfig;
import net.ValueCallback;

/** 背景预览画好了：只有还是最新那一轮（generation 没变）才放上去，旧的结果丢掉。 */
public final class BackgroundRenderCallback implements ValueCallback {
    public final MapPage page;
    public final int generation;
    public final String program;
    public final LauncherConfig config;
    public final int kind;

    public BackgroundRenderCallback(MapPage page, int generation, String program, LauncherConfig config, int kind) {
        this.page = page;
        this.generation = generation;
        this.program = program;
        this.config = config;
        this.kind = kind;
    }

    @Override
    public void accept(Object value) {
        if (generation == page.renderGeneration && page.mapLayer != null && program.equals(MapPage.program)) {
            page.mapLayer.setImageBitmap((Bitmap) value);
        }
    }
}
