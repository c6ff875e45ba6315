package app.dispatch;

import android.app.AlertDialog;
import android.widget.EditText;

import java.util.Arrays;

import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.R;
import config.TaskConfig;
import grid.Grid;
import hint.HintOverlay;
import layout.Span;
import layout.SpanList;
import settings.MoreMenu;
import widget.FolderPanel;
import widget.GraphicsPanel;
import widget.MenuEntry;

/** The home page: lays the slots out on the grid and answers taps on them. */
public class PageController {
    static final String[] WIDGETS = {"clock", "weather", "media", "lyrics"};

    public final HomeActivity activity;
    public final Grid grid;
    public final SpanList frames = new SpanList();
    /** Pick-menu answers: a tap opens the app, a long press puts it into the selected slot. */
    public final LyricCache picks;
    public int selected;
    public boolean single;

    public PageController(HomeActivity activity) {
        this.activity = activity;
        this.grid = new Grid(this);
        this.picks = new LyricCache(this, 0);
    }

    /** Grid for a page of width x height px, one frame per configured slot. */
    public void arrange(int width, int height, int gap) {
        grid.measure(width, height, gap, activity.landscape);
        grid.place(frames, activity.configStore.current().slots.length);
    }

    /** Grid lines {c0, r0, c1, r1} of the slot's frame, null when it has none. */
    public int[] slotBounds(int slot) {
        Span s = frames.find(slot);
        return s == null ? null : new int[]{s.c0, s.r0, s.c1, s.r1};
    }

    /** Puts the app into the slot; -1 means the slot the dock has selected. */
    public void launch(String pkg, int slot) {
        activity.assign(slot < 0 ? selected : slot, TaskConfig.of(null, pkg));
    }

    public void select(String key, PanelChoice choice) {
        if (Arrays.asList(WIDGETS).contains(key)) choice.choose(key);
        else showMessage("没有这个小组件：" + key);
    }

    /** Tap on a slot: empty offers the picker, an app opens, a widget becomes the selected slot. */
    public void open(int slot) {
        TaskConfig t = activity.panels[slot].task;
        if (t == null || t.isBlank()) pick(slot);
        else if (t.isApp()) activity.appLauncher.launch(t.pkg);
        else activity.dock.select(slot);
    }

    /** Widget picker of an empty slot. */
    public void pick(int slot) {
        WidgetSlot cb = new WidgetSlot(this, slot);
        if (!cb.isReady()) return;
        int[] lines = cb.getLines();
        String size = lines == null ? "" : "（" + (lines[2] - lines[0]) + "×" + (lines[3] - lines[1]) + " 格）";
        String[] items = {"天气 + 媒体 + 时钟", "时钟", "天气", "媒体", "歌词", "应用…"};
        activity.menu = new AlertDialog.Builder(activity).setTitle("第 " + (slot + 1) + " 格放什么" + size)
                .setItems(items, (d, w) -> {
                    if (w == 0) cb.onLaunch();
                    else if (w <= WIDGETS.length) cb.onSelect(WIDGETS[w - 1]);
                    else {
                        selected = slot;
                        openApps();
                    }
                }).show();
    }

    /** The app menu; picks go to {@link #picks}. */
    public void openApps() {
        FolderPanel panel = new FolderPanel(activity, picks);
        panel.showHint("点一下打开，长按放进第 " + (selected + 1) + " 格", true);
        activity.menu = new AlertDialog.Builder(activity).setTitle("全部应用").setView(panel).show();
    }

    public void slotMenu(int slot) {
        activity.menu = new MoreMenu(activity).showMenu("第 " + (slot + 1) + " 格", true, null, Arrays.asList(
                new MenuEntry(R.drawable.ic_swap, "换内容", () -> pick(slot)),
                new MenuEntry(0, "改名", () -> rename(slot)),
                new MenuEntry(0, "清空", () -> activity.assign(slot, null)),
                new MenuEntry(R.drawable.ic_fn_layouts, "编辑布局", () -> activity.editor.editFrames()),
                new MenuEntry(0, "兼容模式", () -> activity.editor.setCompat(slot)),
                new MenuEntry(0, "页面大小", () -> activity.menu = new AlertDialog.Builder(activity)
                        .setView(new GraphicsPanel(activity.callbacks)).show())), false);
    }

    public void rename(int slot) {
        EditText input = new EditText(activity);
        input.setText(activity.panels[slot].name);
        TextCallback cb = new TextCallback(this, false, slot, 0);
        activity.menu = new AlertDialog.Builder(activity).setTitle("给第 " + (slot + 1) + " 格改名").setView(input)
                .setPositiveButton("好", (d, w) -> {
                    cb.onText(input.getText().toString().trim());
                    activity.panels[slot].reload();
                }).setNegativeButton("取消", null).show();
    }

    public void showMessage(String msg) {
        HintOverlay.show(activity, msg, false);
    }
}
