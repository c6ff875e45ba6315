/*
 * A TextView subclass built through create, which sets the text size in sp, the color, a single
 * line with an end ellipsis, and bold when asked.
 */
package app.minimap.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.TextView;

/** Single-line, end-ellipsized label of the now-playing card. */
public class LabelView extends TextView {
    public LabelView(Context ctx) {
        super(ctx);
    }

    /**
     * The size is given in sp, so it follows the user's font scale; without bold, the default
     * typeface stays.
     */
    public static LabelView create(Context ctx, float sizeSp, int color, boolean bold) {
        LabelView v = new LabelView(ctx);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        v.setTextColor(color);
        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        if (bold) v.setTypeface(Typeface.DEFAULT_BOLD);
        return v;
    }
}
