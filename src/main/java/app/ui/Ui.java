/*
 * Holds the settings pages' fixed colors and builds their basic views: text views, rounded
 * backgrounds and tappable rows. Sizes given in dp are turned into pixels through the given
 * context's display metrics.
 */
package app.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** 设置页共用的颜色、尺寸和几种基本控件。 */
public final class Ui {
    /** Android's reference density; baseDpi × scale is the device's own dpi. */
    public static final int baseDpi = DisplayMetrics.DENSITY_DEFAULT;
    /** The device's real density now (system resources, not the launcher's custom DPI). */
    public static float scale() {
        return Resources.getSystem().getDisplayMetrics().density;
    }

    public static final int titleColor = 0xFFFFFFFF;
    public static final int bodyColor = 0xFFB0B6BE;
    public static final int onColor = 0xFF4CD07D;
    public static final int offColor = 0xFFFF6B5B;
    public static final int warnColor = 0xFFFFC107;
    public static final int accentColor = 0xFF3D8BFF;
    public static final int cardColor = 0xFF262A30;
    public static final int pageColor = 0xFF15181C;

    public static int dp(Context ctx, float v) {
        // Uses the context's metrics, which may differ from scale(), and rounds to whole pixels;
        // e.g. 12 dp at density 2.75 gives 33.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.getResources().getDisplayMetrics()));
    }

    public static TextView textView(Context ctx, String text, float sp, int color) {
        TextView tv = new TextView(ctx);
        tv.setText(text);
        // A plain float size is taken as sp.
        tv.setTextSize(sp);
        tv.setTextColor(color);
        return tv;
    }

    public static GradientDrawable round(Context ctx, int color, float radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(ctx, radiusDp));
        return d;
    }

    /** A tappable row; highlighted rows get the accent background. */
    public static View toggleRow(Context ctx, String text, boolean highlighted, View.OnClickListener click) {
        TextView tv = textView(ctx, text, 15f, titleColor);
        tv.setGravity(Gravity.CENTER);
        int p = dp(ctx, 12);
        tv.setPadding(p, p, p, p);
        // The row has an 8 dp corner radius and 12 dp padding on every side, with its text
        // centred.
        tv.setBackground(round(ctx, highlighted ? accentColor : cardColor, 8));
        tv.setOnClickListener(click);
        return tv;
    }
}
