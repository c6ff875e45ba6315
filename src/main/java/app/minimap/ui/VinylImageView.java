/*
 * An ImageView that, with vinyl on, clips its image to the largest centred circle over a dark fill
 * and draws a small dark hole in the middle. While playing, it turns with a 20-second endless
 * linear spin. The spin starts only when vinyl is on and the loaded settings are not low tier;
 * otherwise setPlaying cancels any running spin.
 */
package app.minimap.ui;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import app.kit.ViewKit;

/** Cover drawn as a record: round, with a spindle hole; it spins while playing (not on low tier). */
public class VinylImageView extends ImageView {
    public boolean vinyl;
    public final Path clip = new Path();
    public final Paint hole = new Paint(Paint.ANTI_ALIAS_FLAG);
    public ObjectAnimator spin;

    public VinylImageView(Context ctx) {
        super(ctx);
        hole.setColor(0xFF111111);
        // Built first in each card: the card's look follows the current tier.
        ViewKit.settings.load(ctx);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setVinyl(boolean on) {
        vinyl = on;
        invalidate();
    }

    public void setPlaying(boolean playing) {
        // A spin that is already running is kept rather than restarted, so repeated play calls
        // don't make it jump.
        if (playing && vinyl && !ViewKit.settings.lowTier) {
            if (spin == null) {
                // It starts from the current rotation, so after a cancel the turn resumes from the
                // angle where it stopped.
                spin = ObjectAnimator.ofFloat(this, "rotation", getRotation(), getRotation() + 360f);
                spin.setDuration(20000);
                spin.setRepeatCount(ValueAnimator.INFINITE);
                spin.setInterpolator(new LinearInterpolator());
                spin.start();
            }
        } else if (spin != null) {
            spin.cancel();
            spin = null;
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        // Without vinyl, the plain ImageView drawing is used unchanged.
        if (!vinyl) {
            super.onDraw(c);
            return;
        }
        // r is half the shorter side; e.g. a 120×100 view gives a 50 px circle centred at (60,50)
        // and a 4 px hole.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        clip.reset();
        clip.addCircle(cx, cy, r, Path.Direction.CW);
        c.save();
        c.clipPath(clip);
        c.drawColor(0xFF222222);
        super.onDraw(c);
        c.restore();
        // The hole is drawn after restore, so it lies outside the clip, on top of the image.
        c.drawCircle(cx, cy, r * 0.08f, hole);
    }
}
