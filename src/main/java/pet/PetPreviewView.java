/*
 * Draws one decoded pet picture scaled to fit and centred. PetPreviews sets loading and hands the
 * frame in. Until a live bitmap is set, and also after it is recycled, the view draws a loading or
 * no-picture text instead.
 */
package pet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import app.ui.Ui;

/** Shows one pet picture (PetPreviews loads it; TaskRunnable 5 hands it in). */
public final class PetPreviewView extends View {
    /**
     * This field is volatile because it may be written off the main thread while onDraw reads it.
     */
    public volatile boolean loading;
    public boolean hasContent;
    public PetFrame content;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public PetPreviewView(Context ctx) {
        super(ctx);
        setBackground(Ui.round(ctx, Ui.cardColor, 8));
        paint.setColor(Ui.bodyColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Ui.dp(ctx, 12));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // A recycled bitmap cannot be drawn, so it falls back to the text as if nothing were
        // loaded.
        if (hasContent && content != null && !content.bitmap.isRecycled()) {
            // This is a fit-inside scale. A 400×200 bitmap in a 200×200 view gives s = min(0.5, 1)
            // = 0.5, so it is drawn 200×100 with 50 px free above and below.
            float s = Math.min((float) w / content.bitmap.getWidth(), (float) h / content.bitmap.getHeight());
            float dw = content.bitmap.getWidth() * s, dh = content.bitmap.getHeight() * s;
            canvas.drawBitmap(content.bitmap, null, new RectF((w - dw) / 2, (h - dh) / 2, (w + dw) / 2, (h + dh) / 2), paint);
        } else {
            canvas.drawText(loading ? "载入中…" : "没有图", w / 2f, h / 2f, paint);
        }
    }
}
