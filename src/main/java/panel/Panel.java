/*
 * Shows one home slot as a title and a body line, filled by refreshData from the slot's
 * TaskConfig. The slot can be empty, an installed or missing app, or a set of widgets; disabled
 * widgets are dropped and a configured label takes priority. With pipLayout on and the app
 * installed, refreshWindow replaces the labels with a SurfaceView. The surface callbacks then open
 * or retarget a window from QuasanorApp's windows on it, and touches go to that window.
 * refreshLayout draws the frame. Taps open the slot and long presses show its menu, both through
 * the home's pages.
 */
package panel;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.media.MediaMetadata;
import android.media.session.MediaController;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.QuasanorApp;
import config.TaskConfig;
import widget.StatusBar;
import window.WindowEntry;

/** One slot of the home page: what the slot holds, with its label; in the PiP layout an app shows live. */
public class Panel extends LinearLayout implements SurfaceHolder.Callback, View.OnTouchListener {
    public final HomeActivity activity;
    public final int slot;
    public final TextView title;
    public final TextView body;
    public TaskConfig task;
    /** The slot's name: its label, else what it holds. */
    public String name;
    /** PiP layout: the app's live view, and its window once the surface is ready (width > 0). */
    public SurfaceView surface;
    public WindowEntry window;
    /**
     * These hold the last surface size. Only the width is cleared when the surface is destroyed,
     * and refreshWindow checks it before reopening a window.
     */
    int surfaceWidth, surfaceHeight;

    public Panel(HomeActivity activity, int slot) {
        super(activity);
        this.activity = activity;
        this.slot = slot;
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        title = new TextView(activity);
        title.setTextColor(0xFFFFFFFF);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        body = new TextView(activity);
        body.setTextColor(0xB3FFFFFF);
        body.setTextSize(14);
        body.setGravity(Gravity.CENTER);
        addView(title);
        addView(body);
        setOnClickListener(v -> activity.pages.open(slot));
        setOnLongClickListener(v -> {
            activity.pages.slotMenu(slot);
            return true;
        });
        // refreshLayout reads activity.pages, so the home's PageController must exist before any
        // panel is built.
        refreshData();
        refreshLayout();
    }

    /** Reads the slot's content from the config and fills the labels. */
    public void refreshData() {
        TaskConfig[] slots = activity.configStore.current().slots;
        task = slot < slots.length ? slots[slot] : null;
        // A widget whose 功能开关 is off is left out (the config keeps it).
        java.util.ArrayList<String> on = task == null ? null : new java.util.ArrayList<>(task.widgets);
        // removeIf returns true only when a widget was dropped, and only then is task replaced by
        // a TaskConfig built from the kept widgets, leaving the config's own object unchanged. For
        // example, [clock, weather] with weather off becomes a config of [clock]. An app slot has
        // no widgets, so nothing is removed and its task stays.
        if (on != null && on.removeIf(k -> !activity.configStore.current().feature(k))) task = TaskConfig.of(on, null);
        Drawable icon = null;
        boolean installed = false;
        String line;
        if (task == null || task.isBlank()) {
            name = "空位";
            line = "点一下放内容";
        } else if (task.isApp()) {
            String pkg = task.pkg;
            name = pkg;
            // These defaults stand when the lookup throws: the name stays the package, the body
            // says it is not installed, and installed stays false, so no live window opens.
            line = "未安装";
            try {
                PackageManager pm = activity.getPackageManager();
                // A clone slot "pkg@user" is the same app: look it up without the suffix.
                ApplicationInfo ai = pm.getApplicationInfo(quasanor.launcher.LauncherUtils.stripUserSuffix(pkg), 0);
                name = String.valueOf(pm.getApplicationLabel(ai));
                icon = pm.getApplicationIcon(ai);
                // The full slot string, clone suffix included, is matched against the watchdog's
                // list from its last check.
                line = minimap.WindowWatchdog.down.contains(pkg) ? "没在运行，点一下打开" : "点一下打开";
                installed = true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        } else {
            // With no widgets, the type names the slot. The title is the first widget's name, plus
            // 组合 when there are several, and the body joins each widget's line with " · ". For
            // example, [media, lyrics] gives the title 媒体 组合.
            String first = task.widgets.isEmpty() ? task.type : task.widgets.get(0);
            StringBuilder sb = new StringBuilder();
            for (String key : task.widgets) sb.append(sb.length() > 0 ? " · " : "").append(widgetLine(key));
            name = widgetName(first) + (task.widgets.size() > 1 ? " 组合" : "");
            line = sb.toString();
        }
        // A label stored under "slot" plus the index, such as slot2 for the third slot, overrides
        // the computed name.
        String label = activity.configStore.current().labels.get("slot" + slot);
        if (label != null) name = label;
        boolean clock = task != null && "clock".equals(task.type);
        // A clock slot shows the time large, with the date under it.
        title.setText(clock ? widgetLine("clock") : name);
        if (clock) line = new SimpleDateFormat("M月d日 EEEE", Locale.CHINA).format(new Date());
        title.setTextSize(clock ? 32 : 18);
        body.setText(line);
        // The icon is 40 dp, truncated to whole pixels: at density 2.75 it is 110 px.
        if (icon != null) icon.setBounds(0, 0, (int) (40 * getResources().getDisplayMetrics().density), (int) (40 * getResources().getDisplayMetrics().density));
        title.setCompoundDrawables(null, icon, null, null);
        // This runs last because it needs the task and installed flag worked out above.
        refreshWindow(installed);
    }

    /** PiP layout: an installed app's slot shows it live; a window that no longer fits the slot is closed. */
    void refreshWindow(boolean installed) {
        boolean live = installed && activity.configStore.current().pipLayout;
        // Closes the window when the slot is no longer live, holds another package, or the window
        // reports CLOSED or later. Because of the || order, task.pkg is read only when live holds,
        // which implies an installed app slot.
        if (window != null && (!live || !window.pkg.equals(task.pkg) || window.state() >= WindowEntry.CLOSED)) closeWindow();
        title.setVisibility(live ? GONE : VISIBLE);
        body.setVisibility(live ? GONE : VISIBLE);
        if (!live && surface != null) {
            removeView(surface);
            surface = null;
        } else if (live && surface == null) {
            surface = new SurfaceView(activity);
            surface.getHolder().addCallback(this);
            surface.setOnTouchListener(this);
            addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else if (live && window == null && surfaceWidth > 0) {
            surfaceChanged(surface.getHolder(), 0, surfaceWidth, surfaceHeight);
        }
    }

    public void closeWindow() {
        if (window != null) window.close();
        window = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    /** The surface is ready (or resized): the window opens on a display of its size, or follows it. */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        surfaceWidth = width;
        surfaceHeight = height;
        int dpi = getResources().getDisplayMetrics().densityDpi;
        // The first call opens a window sized to the surface at the screen's density; later calls
        // point the same window at the new surface and resize it. This needs QuasanorApp.instance
        // set and an app task.
        if (window == null) window = QuasanorApp.instance.windows.open(task.pkg, width, height, dpi, holder.getSurface());
        else {
            window.host.setSurface(holder.getSurface());
            window.host.resize(width, height, dpi);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The window stays open, detached from any surface, until a new surface arrives and
        // surfaceChanged reattaches it.
        surfaceWidth = 0;
        if (window != null) window.host.setSurface(null);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch is consumed, even with no window, so touches on the live view never reach
        // the panel's click and long-click listeners.
        if (window != null) window.touch(event);
        return true;
    }

    /** Frame colour: the dock's selected slot is outlined. */
    public void refreshLayout() {
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0x33FFFFFF);
        bg.setCornerRadius(24);
        // Only the PageController's selected slot gets the 4 px outline; the others get the plain
        // fill.
        if (activity.pages.selected == slot) bg.setStroke(4, 0xFF4FC3F7);
        setBackground(bg);
        requestLayout();
    }

    public void reload() {
        refreshData();
        refreshLayout();
    }

    static String widgetName(String key) {
        switch (key) {
            case "clock": return "时钟";
            case "weather": return "天气";
            case "media": return "媒体";
            case "lyrics": return "歌词";
            // An unknown key is returned unchanged as its own name.
            default: return key;
        }
    }

    String widgetLine(String key) {
        QuasanorApp app = QuasanorApp.instance;
        switch (key) {
            case "clock":
                return StatusBar.clockText(getContext());
            case "media": {
                MediaController c = app != null && app.media != null ? app.media.current() : null;
                MediaMetadata m = c != null ? c.getMetadata() : null;
                String t = m != null ? m.getString(MediaMetadata.METADATA_KEY_TITLE) : null;
                return t != null ? t : "没有在放的歌";
            }
            case "lyrics": {
                String l = app != null && app.lyrics != null ? app.lyrics.currentLine() : null;
                // An empty lyric line is treated like a missing one, so the fallback text shows.
                return l != null && !l.isEmpty() ? l : "暂无歌词";
            }
            case "weather":
                return "暂无天气数据";
            default:
                // Any other key, such as one with no live data, shows its widget name.
                return widgetName(key);
        }
    }
}
