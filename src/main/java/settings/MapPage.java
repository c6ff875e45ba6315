/*
 * Settings page for the desktop background. The chosen program and garden season live in static
 * fields, loaded from prefs background by the constructor and written back by reload before the
 * page is rebuilt. buildItems creates the preview ImageView, posts a render through TaskRunnable 9
 * whenever the preview frame changes size, and adds the program and season choices and a strip of
 * wallpaper thumbnails. renderGeneration lets BackgroundRenderCallback drop stale renders, and
 * thumbRequest plays the same part for thumbnail read errors.
 */
package settings;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dispatch.ClickDispatcher;
import app.dispatch.MediaTask;
import app.dispatch.TaskRunnable;
import app.ui.Ui;
import cloud.BackgroundExecutor;
import home.WallpaperCarousel;
import home.WallpaperItem;
import cn.elrerex.launcher.QuasanorApp;
import cn.elrerex.launcher.SettingsActivity;
import quasanor.launcher.MediaSession;

/** 桌面背景页：选背景节目（菜园或歌曲封面）和菜园的季节，上面是半尺寸渲染的预览。存在 prefs background。 */
public final class MapPage extends SettingsPage {
    public static final String[] PROGRAMS = {"garden", "cover"};
    public static final String[] PROGRAM_NAMES = {"菜园", "歌曲封面"};
    public static final String[] GARDENS = {"春", "夏", "秋", "冬"};
    /**
     * Static, so BackgroundRenderCallback can check that the selection is still the one a render
     * was made for.
     */
    public static String program = PROGRAMS[0];
    public static int gardenIndex;

    public final MediaSession session = QuasanorApp.instance.media;
    public ImageView mapLayer;
    /**
     * Compared by BackgroundRenderCallback with the generation its render captured; a mismatch
     * drops the bitmap.
     */
    public int renderGeneration;
    /** Wallpaper thumbnails: the latest gallery build, and where its read errors show. */
    public final int[] thumbRequest = {0};
    public final TextView thumbNote;

    public MapPage(SettingsActivity activity) {
        super(activity);
        android.content.SharedPreferences p = activity.getSharedPreferences("background", Context.MODE_PRIVATE);
        program = p.getString("program", PROGRAMS[0]);
        // Clamped so a stored season outside 0..3 can never index GARDENS or SKY out of range.
        gardenIndex = Math.max(0, Math.min(GARDENS.length - 1, p.getInt("garden", 0)));
        thumbNote = Ui.textView(activity, "", 12f, Ui.offColor);
    }

    @Override
    public String[] getCategories() {
        return new String[] {"background"};
    }

    /** Saves the choice, then rebuilds (and re-renders) the page. */
    @Override
    public void reload() {
        // Saving here means every rebuild, including the one after a choice, persists the current
        // static values.
        context.getSharedPreferences("background", Context.MODE_PRIVATE).edit().putString("program", program).putInt("garden", gardenIndex).apply();
        super.reload();
    }

    @Override
    public void buildItems(String category) {
        addSection("桌面背景", "桌面后面放什么：会跟着季节换的菜园，或者正在放的歌的封面。");
        FrameLayout frame = new FrameLayout(context);
        frame.setBackground(Ui.round(context, Ui.cardColor, 10));
        mapLayer = new ImageView(context);
        mapLayer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        frame.addView(mapLayer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout.LayoutParams lp = helper.rowParams(8);
        lp.height = Ui.dp(context, 200);
        container.addView(frame, lp);
        // Render once the frame has its size, and again whenever the size changes.
        frame.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Only a real size change posts a render, so relayouts at the same size do not redraw;
            // the first layout, from 0x0, counts as a change.
            if (r - l != or - ol || b - t != ob - ot) v.post(new TaskRunnable(9, this, frame));
        });
        int current = java.util.Arrays.asList(PROGRAMS).indexOf(program);
        // indexOf gives -1 if the stored program is not in PROGRAMS; a pick only sets the static
        // program.
        addChoice("背景", PROGRAM_NAMES, current, i -> program = PROGRAMS[i]);
        if ("garden".equals(program)) {
            LinearLayout row = helper.newGroup();
            row.addView(Ui.textView(context, "季节", 15f, Ui.titleColor), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            for (int i = 0; i < GARDENS.length; i++) {
                TextView swatch = Ui.textView(context, GARDENS[i], 15f, Ui.titleColor);
                swatch.setGravity(android.view.Gravity.CENTER);
                // Each swatch shows its season's top sky colour from BackgroundRenderTask.SKY, so
                // GARDENS and SKY rows must share their order.
                swatch.setBackground(Ui.round(context, BackgroundRenderTask.SKY[i][0], 8));
                if (i == gardenIndex) swatch.setText("✓ " + GARDENS[i]);
                // ClickDispatcher receives the season index i.
                swatch.setOnClickListener(new ClickDispatcher(this, i, 2));
                row.addView(swatch, new LinearLayout.LayoutParams(Ui.dp(context, 64), Ui.dp(context, 44)));
                ((LinearLayout.LayoutParams) swatch.getLayoutParams()).leftMargin = Ui.dp(context, 6);
            }
            container.addView(row, helper.rowParams(8));
        } else if (!session.hasBitmap()) {
            addNote("现在没有歌在放，预览里是封面位的底色。");
        }
        addWallpapers();
    }

    /** 轮播的壁纸（白天、夜里）缩略图，在后台按两倍大小解码（MediaTask 2）；读不出来的只报最新这一轮的（MediaTask 1）。 */
    void addWallpapers() {
        // Pre-increment, so the first build is request 1 and each rebuild makes thumbnail jobs
        // from earlier builds out of date.
        int request = ++thumbRequest[0];
        thumbNote.setText("");
        LinearLayout strip = helper.newGroup();
        int size = Ui.dp(context, 96);
        for (boolean night : new boolean[] {false, true}) {
            // Day wallpapers come first, then night ones, all in one strip.
            for (WallpaperItem it : WallpaperCarousel.items(context, store.current(), night)) {
                ImageView thumb = new ImageView(context);
                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                thumb.setBackground(Ui.round(context, Ui.cardColor, 8));
                thumb.setContentDescription(it.id);
                strip.addView(thumb, new LinearLayout.LayoutParams(size, size));
                ((LinearLayout.LayoutParams) thumb.getLayoutParams()).rightMargin = Ui.dp(context, 6);
                // Each success lambda holds its own thumb view, so a late result lands on the view
                // of the build that asked for it.
                BackgroundExecutor.execute(new MediaTask(activity, new MediaItem(it.file, null, it.isVideo()), size, 2),
                        bmp -> thumb.setImageBitmap((android.graphics.Bitmap) bmp), new MediaTask(request, thumbRequest, thumbNote));
            }
        }
        // With no wallpapers, the section title, strip and note are all left out.
        if (strip.getChildCount() == 0) return;
        addSection("轮播壁纸", null);
        container.addView(strip, helper.rowParams(8));
        container.addView(thumbNote, helper.rowParams(4));
    }
}
