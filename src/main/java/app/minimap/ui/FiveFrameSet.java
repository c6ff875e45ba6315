package app.minimap.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/** Sizing of the card's button frames. */
public class FiveFrameSet {
    /** Square button of {@code size} px with its glyph at {@code icon} px and side margins. */
    public static void fitButton(FrameLayout button, int size, int icon, int marginStart, int marginEnd) {
        ViewGroup.LayoutParams lp = button.getLayoutParams();
        if (lp == null) lp = new LinearLayout.LayoutParams(size, size);
        lp.width = size;
        lp.height = size;
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) lp).setMarginStart(marginStart);
            ((ViewGroup.MarginLayoutParams) lp).setMarginEnd(marginEnd);
        }
        button.setLayoutParams(lp);
        if (button.getChildCount() > 0) {
            View glyph = button.getChildAt(0);
            ViewGroup.LayoutParams g = glyph.getLayoutParams();
            g.width = icon;
            g.height = icon;
            glyph.setLayoutParams(g);
        }
    }
}
