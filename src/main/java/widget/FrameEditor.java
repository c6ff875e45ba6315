/*
 * Draws a translucent overlay over the page with one outlined rectangle per span of the host's
 * SpanList. The rectangles come from the grid metrics and are shifted to match the page renderer's
 * centred scale. A tap selects the span under the finger, and the selected span is filled. The
 * drop button collects spans whose panel is missing or has a blank task and posts them as a
 * TaskRunnable. close() clears the selection, removes the overlay and asks the renderer to lay out
 * again.
 */
package widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;

import app.dispatch.PageController;
import app.dispatch.TaskRunnable;
import layout.Span;
import layout.SpanList;
import panel.Panel;

/** Frame editing over the page: shows the frames, selects one by touch, drops the empty ones. */
public class FrameEditor extends FrameLayout {
    public final PageController host;
    public final SpanList frames;
    final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint();

    public FrameEditor(PageController host) {
        super(host.activity);
        this.host = host;
        this.frames = host.frames;
        setWillNotDraw(false);
        setBackgroundColor(0x66000000);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(4);
        line.setColor(0xFFFFD54F);
        fill.setColor(0x554FC3F7);
        LinearLayout bar = new LinearLayout(host.activity);
        Button drop = new Button(host.activity), done = new Button(host.activity);
        drop.setText("删掉空框");
        done.setText("完成");
        drop.setOnClickListener(v -> dropEmpty());
        done.setOnClickListener(v -> close());
        bar.addView(drop);
        bar.addView(done);
        addView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    void dropEmpty() {
        ArrayList<Integer> empty = new ArrayList<>();
        Panel[] panels = host.activity.panels;
        for (Span s : frames.spans) {
            // A span index past the end of panels counts as empty.
            Panel p = s.index < panels.length ? panels[s.index] : null;
            if (p == null || p.task == null || p.task.isBlank()) empty.add(s.index);
        }
        if (empty.isEmpty()) host.showMessage("没有空框");
        else post(new TaskRunnable(20, this, empty));
    }

    Rect[] rects() {
        return frames.rects(host.grid.horizontalCell, host.grid.verticalCell, host.grid.gap);
    }

    int offset(int size) {
        // The renderer shrinks the page around its centre: at scale 0.8 a 1000 px side leaves a
        // 100 px margin on each side.
        return Math.round(size * (1 - host.activity.renderer.scale) / 2);
    }

    @Override
    protected void onDraw(Canvas c) {
        Rect[] r = rects();
        c.save();
        c.translate(offset(getWidth()), offset(getHeight()));
        for (int i = 0; i < r.length; i++) {
            // Rectangle i is taken to belong to span i.
            if (frames.spans.get(i).index == frames.selected) c.drawRect(r[i], fill);
            c.drawRect(r[i], line);
        }
        c.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // DOWN and MOVE are consumed so that the UP event reaches this view; only UP selects.
        if (e.getAction() != MotionEvent.ACTION_UP) return true;
        Rect[] r = rects();
        // Removes the centring shift so the touch point uses the same coordinates as the
        // rectangles.
        int x = (int) e.getX() - offset(getWidth()), y = (int) e.getY() - offset(getHeight());
        frames.selected = -1;
        // With overlapping rectangles the last span wins; a tap outside all of them leaves nothing
        // selected.
        for (int i = 0; i < r.length; i++) if (r[i].contains(x, y)) frames.selected = frames.spans.get(i).index;
        invalidate();
        return true;
    }

    /** Redraws the frames and lets the page follow them. */
    public void refresh() {
        invalidate();
        // The renderer lays out again so the page follows the edited frames.
        host.activity.renderer.requestLayout();
    }

    public void close() {
        frames.selected = -1;
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
        host.activity.renderer.requestLayout();
    }
}
