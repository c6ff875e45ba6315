package grid;

import java.util.ArrayList;

import app.dispatch.LyricCache;
import app.dispatch.PageController;
import layout.Span;
import layout.SpanList;

/** The page grid: cell pitch in px (cell plus gap) and the flow that gives each slot its frame. */
public class Grid {
    public final PageController owner;
    public final LyricCache lines;
    public int gap;
    public int cols, rows;
    public float horizontalCell, verticalCell;

    public Grid(PageController owner) {
        this.owner = owner;
        this.lines = new LyricCache(this, 0);
    }

    /** Fits cols x rows cells into width x height; landscape pages are 24 x 12, portrait 12 x 24. */
    public void measure(int width, int height, int gap, boolean landscape) {
        this.gap = gap;
        cols = landscape ? 24 : 12;
        rows = landscape ? 12 : 24;
        horizontalCell = (width + gap) / (float) cols;
        verticalCell = (height + gap) / (float) rows;
    }

    /**
     * Flows slots left to right into bands (a band is as tall as its tallest slot's minimum); spare
     * columns of a band are shared out, and the band heights are scaled to fill the page exactly.
     */
    public void place(SpanList out, int count) {
        out.spans.clear();
        out.cache = null;
        ArrayList<Integer> starts = new ArrayList<>(), heights = new ArrayList<>();
        int c = cols, total = 0;
        for (int i = 0; i < count; i++) {
            int w = Math.min(cols, lines.computeMinLines(i, false));
            // No slot asks for more than half the page height, so a page of several bands stays readable.
            int h = Math.min(rows / 2, lines.computeMinLines(i, true));
            if (c + w > cols) {
                starts.add(out.spans.size());
                heights.add(0);
                c = 0;
            }
            out.spans.add(new Span(i, c, 0, c + w, 0));
            c += w;
            int b = heights.size() - 1;
            heights.set(b, Math.max(heights.get(b), h));
        }
        for (int h : heights) total += h;
        int top = 0, used = 0;
        for (int b = 0; b < starts.size(); b++) {
            int end = b + 1 < starts.size() ? starts.get(b + 1) : out.spans.size();
            used += heights.get(b);
            int bottom = b + 1 < starts.size() ? Math.max(top + 1, Math.round(used * rows / (float) total)) : rows;
            Span last = out.spans.get(end - 1);
            spread(out, starts.get(b), end, cols - last.c1);
            for (int k = starts.get(b); k < end; k++) {
                out.spans.get(k).r0 = top;
                out.spans.get(k).r1 = bottom;
            }
            top = bottom;
        }
    }

    private static void spread(SpanList out, int first, int end, int spare) {
        int n = end - first, shift = 0;
        for (int i = 0; i < n; i++) {
            Span s = out.spans.get(first + i);
            int extra = spare / n + (i < spare % n ? 1 : 0);
            s.c0 += shift;
            shift += extra;
            s.c1 += shift;
        }
    }
}
