package layout;

import android.graphics.Rect;

import java.util.ArrayList;

/** The frames laid out on a page; cache holds their pixel rects until a frame changes. */
public class SpanList {
    public final ArrayList<Span> spans = new ArrayList<>();
    public int selected = -1;
    public Rect[] cache;

    public Span find(int index) {
        for (Span s : spans) if (s.index == index) return s;
        return null;
    }

    /** Pixel rects of the spans for cells of the given pitch; gap is left free at the right/bottom. */
    public Rect[] rects(float cellW, float cellH, int gap) {
        if (cache == null) {
            Rect[] r = new Rect[spans.size()];
            for (int i = 0; i < r.length; i++) {
                Span s = spans.get(i);
                r[i] = new Rect(Math.round(s.c0 * cellW), Math.round(s.r0 * cellH),
                        Math.round(s.c1 * cellW) - gap, Math.round(s.r1 * cellH) - gap);
            }
            cache = r;
        }
        return cache;
    }
}
