/*
 * Draws a background picture off the main thread and returns it as the task result, a new width by
 * height bitmap each run. For the cover program it is the cover, centre-cropped and darkened, or a
 * flat dark fill when there is no cover. Otherwise it is a garden scene whose sky gradient and
 * ground colours come from the season's row of SKY, plus a sun and three rows of round plants.
 */
package settings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import config.LauncherConfig;
import net.BackgroundTask;

/** 在后台画一张背景预览：菜园（按季节的天空、土地和一垄垄菜）或歌曲封面（铺满、压暗）。 */
public final class BackgroundRenderTask implements BackgroundTask {
    /** Sky top/bottom and ground colours per season. */
    static final int[][] SKY = {
            {0xFF7EC8F0, 0xFFD8F0FF, 0xFF7BC043}, {0xFF3A9BE0, 0xFFBFE6FF, 0xFF4E9A2E},
            {0xFFE8A35A, 0xFFFFE2B8, 0xFFB5813A}, {0xFF8FA3B8, 0xFFE6EEF5, 0xFFEDF2F7}};

    public final MapPage page;
    public final String program;
    public final LauncherConfig config;
    public final Bitmap cover;
    public final int width, height, garden;

    public BackgroundRenderTask(MapPage page, String program, LauncherConfig config, Bitmap cover, int width, int height, int garden) {
        this.page = page;
        this.program = program;
        this.config = config;
        this.cover = cover;
        this.width = width;
        this.height = height;
        this.garden = garden;
    }

    @Override
    public Object run() {
        Bitmap out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if ("cover".equals(program)) {
            if (cover != null) {
                // Centre-crop the cover onto the whole picture, then darken it for legibility.
                float s = Math.max(width / (float) cover.getWidth(), height / (float) cover.getHeight());
                // Scaling by the larger ratio makes the cover fill both directions; e.g. a 100x100
                // cover on a 400x200 picture gets s = 4, is drawn 400x400 from y = -100 to 300,
                // and its top and bottom are cut off.
                float w = cover.getWidth() * s, h = cover.getHeight() * s;
                c.drawBitmap(cover, null, new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), p);
                c.drawColor(0x88000000);
            } else {
                c.drawColor(0xFF202428);
            }
            return out;
        }
        // The season is clamped into 0..3, so an out-of-range garden value uses the nearest row
        // instead of overrunning SKY.
        int[] sky = SKY[Math.max(0, Math.min(SKY.length - 1, garden))];
        // The horizon sits at three fifths of the height: gradient sky above, flat ground colour
        // below; e.g. height 500 puts it at y 300.
        int horizon = height * 3 / 5;
        p.setShader(new LinearGradient(0, 0, 0, horizon, sky[0], sky[1], Shader.TileMode.CLAMP));
        c.drawRect(0, 0, width, horizon, p);
        p.setShader(null);
        p.setColor(sky[2]);
        c.drawRect(new Rect(0, horizon, width, height), p);
        p.setColor(0xFFFFE27A);
        // Sun at 82% across and 20% down, with radius a tenth of the height but never under 1.
        c.drawCircle(width * 0.82f, height * 0.2f, Math.max(1, height / 10f), p);
        // Rows of vegetables: smaller and closer together towards the horizon.
        for (int row = 0; row < 3; row++) {
            // Rows sit at 1/4, 2/4 and 3/4 of the ground band; circles start at x = 2r and are 4r
            // apart, so neighbours keep a gap of 2r.
            float y = horizon + (height - horizon) * (row + 1) / 4f;
            float r = Math.max(1, height / 40f * (row + 1));
            // Season index 3, the last row of SKY, uses pale grey-blue plants; every other season
            // uses green.
            p.setColor(garden == 3 ? 0xFF9FB3C8 : 0xFF2E7D32);
            for (float x = r * 2; x < width; x += r * 4) c.drawCircle(x, y, r, p);
        }
        return out;
    }
}
