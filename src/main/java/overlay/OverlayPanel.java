package overlay;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import java.util.Arrays;

import app.dispatch.ActionReceiver;
import app.dispatch.PageController;
import app.minimap.task.MapCoordinates;
import cn.elrerex.launcher.HomeActivity;
import config.TaskConfig;
import media.PanelRefresher;
import panel.Panel;
import panel.PanelEntry;
import quasanor.launcher.BuildInfo;
import quasanor.launcher.MapState;
import window.FloatingMaps;

/** Renders the page: one Panel per slot, placed on the frames the PageController computed. */
public class OverlayPanel extends FrameLayout {
    public final HomeActivity home;
    public final ActionReceiver receiver = new ActionReceiver(this, 6);
    public float scale = 1f;
    /** Set when the slots changed: the frames are computed again at the next layout. */
    public boolean rearrange = true;

    public OverlayPanel(HomeActivity home) {
        super(home);
        this.home = home;
    }

    /** Rebuilds the panels from the config (slot count may have changed) and lays them out again. */
    public void refresh() {
        int n = home.configStore.current().slots.length;
        if (home.panels.length != n) home.panels = Arrays.copyOf(home.panels, n);
        removeAllViews();
        unregisterPanels();
        for (int i = 0; i < n; i++) {
            if (home.panels[i] == null) home.panels[i] = new Panel(home, i);
            else home.panels[i].reload();
            addView(home.panels[i]);
            // Media changes refresh the panels through PanelRefresher (TaskRunner 18/19).
            PanelRefresher.entries.add(new PanelEntry(home.panels[i]));
        }
        relayout();
    }

    public void unregisterPanels() {
        for (PanelEntry e : PanelRefresher.entries) if (e.panel.activity == home) PanelRefresher.entries.remove(e);
    }

    public void relayout() {
        rearrange = true;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        PageController pc = home.pages;
        int w = Math.round((r - l) * scale), h = Math.round((b - t) * scale);
        int ox = ((r - l) - w) / 2, oy = ((b - t) - h) / 2;
        if (changed || rearrange) pc.arrange(w, h, 16);
        rearrange = false;
        Rect[] rects = pc.frames.rects(pc.grid.horizontalCell, pc.grid.verticalCell, pc.grid.gap);
        Rect map = null;
        String mapPkg = null;
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            Rect rc = null;
            if (pc.single) {
                if (i == pc.selected) rc = new Rect(0, 0, w, h);
            } else {
                for (int k = 0; k < rects.length; k++) if (pc.frames.spans.get(k).index == i) rc = rects[k];
            }
            if (rc == null) {
                v.setVisibility(GONE);
                continue;
            }
            v.setVisibility(VISIBLE);
            v.measure(MeasureSpec.makeMeasureSpec(rc.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rc.height(), MeasureSpec.EXACTLY));
            v.layout(ox + rc.left, oy + rc.top, ox + rc.right, oy + rc.bottom);
            TaskConfig task = ((Panel) v).task;
            if (map == null && task != null && task.isApp() && home.configStore.current().feature("map") && BuildInfo.hasFloatingMaps() && FloatingMaps.isFloatingMap(task.pkg)
                    && FloatingMaps.get(getContext()).isAvailable(task.pkg)) {
                int[] at = new int[2];
                v.getLocationOnScreen(at);
                map = new Rect(at[0], at[1], at[0] + v.getWidth(), at[1] + v.getHeight());
                mapPkg = task.pkg;
            }
        }
        // The map slot tells the floating map where to float (screen coordinates); no map slot on screen hides it.
        // Only the live home does: a replaced home still laying out must not move or hide the map.
        if (MapState.home == null || MapState.home.activity != home) return;
        if (map != null) MapCoordinates.get(getContext()).show(mapPkg, map);
        else if (MapCoordinates.instance != null) MapCoordinates.instance.hide();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BuildInfo.registerReceiver(getContext(), receiver, BuildInfo.packageChanges(), false);
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }
}
