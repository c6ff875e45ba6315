/*
 * Draws a shaded circle over the view while shade is on; setShade triggers a redraw at once.
 */
package app.minimap.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

/** Round gloss over the vinyl cover; off on low-end devices. */
public class ShadeView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean shade = true;

    public ShadeView(Context ctx) {
        super(ctx);
    }

    public void setShade(boolean on) {
        shade = on;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        // Nothing is drawn until layout has given the view a size.
        if (!shade || w <= 0 || h <= 0) return;
        float r = Math.min(w, h) / 2f;
        // The gradient is rebuilt on each draw from the current size. Centred up-left at 35%,30%
        // with radius 1.4r, it goes from faint white through clear to dark. For example, a 200×200
        // view gives r=100 and a gradient radius of 140.
        paint.setShader(new RadialGradient(w * 0.35f, h * 0.3f, r * 1.4f,
                new int[]{0x40FFFFFF, 0x00FFFFFF, 0x50000000}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        c.drawCircle(w / 2f, h / 2f, r, paint);
    }
}
