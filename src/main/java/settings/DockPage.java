/*
 * Settings page for the dock. Its seven positions hold a permutation of the seven functions in
 * NAMES, stored as a comma-separated string under prefs dock/order, while whether each function
 * shows is held in the LauncherConfig fields dockItem0..6. buildItems lays out the slot buttons,
 * multi-choice dialogs for dock items and features, and choice rows for the floating ball, lyrics,
 * the quick toggle, slot labels and looks. Config edits go through store.edit() and are committed
 * with AppLog.commit; several handlers then call reload to rebuild the page.
 */
package settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.Arrays;
import java.util.function.IntConsumer;

import app.dispatch.AppLog;
import app.dispatch.ClickDispatcher;
import app.dispatch.SettingsBinder;
import app.dispatch.TaskRunnable;
import app.feedback.PropertyAnimator;
import app.feedback.SettingsIntSetter;
import app.ui.Ui;
import cn.elrerex.launcher.SettingsActivity;
import cn.elrerex.launcher.system.BallService;
import config.LauncherConfig;
import quasanor.launcher.AccessoryRef;
import quasanor.launcher.SingingStatus;
import style.AnimationRegistry;

/** Dock 页：Dock 七格各放什么功能（顺序存 prefs dock/order）、显示哪几项、功能开关、快捷开关。 */
public final class DockPage extends SettingsPage {
    public static final String[] NAMES = {"双画互换", "单画", "返回系统桌面", "切换布局", "语音", "全部应用", "设置"};
    public static final String[] FEATURE_NAMES = {"主页", "应用", "地图", "媒体", "歌词", "语音", "菜园", "小白点", "天气", "设置"};
    public final MoreMenu menuHost = new MoreMenu(activity);
    /** The chosen animation's download (AnimationRegistry): its bar and result line. */
    public final PropertyAnimator download;

    public DockPage(SettingsActivity activity) {
        super(activity);
        LinearLayout row = helper.newGroup();
        // The bar and label go into a row that is not yet on the page; addLooks attaches that row
        // later, and only once the label has text.
        download = new PropertyAnimator(new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal), Ui.textView(context, "", 13f, Ui.bodyColor));
        row.addView(download.bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(download.label, helper.buttonParams(10));
    }

    /** Function shown at each dock position; a missing or broken order is the natural one. */
    public static int[] order(Context ctx) {
        // Index i is the dock position, the value is the function's index into NAMES.
        int[] order = {0, 1, 2, 3, 4, 5, 6};
        String[] saved = ctx.getSharedPreferences("dock", Context.MODE_PRIVATE).getString("order", "").split(",");
        // Any count other than seven, as when nothing has been saved yet, gives the natural order.
        if (saved.length != order.length) return order;
        boolean[] seen = new boolean[order.length];
        for (int i = 0; i < order.length; i++) {
            try {
                int f = Integer.parseInt(saved[i]);
                // A number outside 0..6 or a repeated one rejects the whole saved string; e.g.
                // "0,0,2,3,4,5,6" returns the natural order, so the result is always a permutation
                // of 0..6.
                if (f < 0 || f >= order.length || seen[f]) return new int[] {0, 1, 2, 3, 4, 5, 6};
                seen[f] = true;
                order[i] = f;
            } catch (NumberFormatException e) {
                return new int[] {0, 1, 2, 3, 4, 5, 6};
            }
        }
        return order;
    }

    public void saveOrder(int[] order) {
        StringBuilder b = new StringBuilder();
        // Writes e.g. "2,0,1,3,4,5,6" with no trailing comma, the format order() parses back.
        for (int f : order) b.append(b.length() == 0 ? "" : ",").append(f);
        context.getSharedPreferences("dock", Context.MODE_PRIVATE).edit().putString("order", b.toString()).apply();
    }

    public static boolean[] items(LauncherConfig c) {
        // Entry i tells whether function i (a NAMES index) is shown, whatever position it holds.
        return new boolean[] {c.dockItem0, c.dockItem1, c.dockItem2, c.dockItem3, c.dockItem4, c.dockItem5, c.dockItem6};
    }

    @Override
    public String[] getCategories() {
        return new String[] {"dock"};
    }

    @Override
    public void buildItems(String category) {
        LauncherConfig cfg = store.current();
        boolean[] on = items(cfg);
        int[] order = order(context);
        addSection("Dock", "桌面 Dock 每一格放什么功能。点一格换成别的功能或拿掉；灰的那格现在不显示。");
        LinearLayout slots = helper.newGroup();
        for (int i = 0; i < order.length; i++) {
            // Each slot button shows its 1-based position and the function it holds;
            // ClickDispatcher receives the position i.
            Button b = helper.newButton((i + 1) + " " + NAMES[order[i]], new ClickDispatcher(this, i, 1));
            // The highlight follows the on-state of the function in that slot, not the slot
            // number.
            b.setBackground(Ui.round(context, on[order[i]] ? Ui.accentColor : Ui.cardColor, 6));
            slots.addView(b, helper.buttonParams(i == 0 ? 0 : 6));
        }
        container.addView(slots, helper.rowParams(8));
        LinearLayout pick = helper.newGroup();
        pick.addView(helper.newButton("选显示哪几项", v -> {
            // Read fresh when the dialog opens and changed in place by the checkboxes; on OK it is
            // handed to TaskRunnable 15 and the page is rebuilt, while cancel discards it.
            boolean[] values = items(store.current());
            new AlertDialog.Builder(activity).setTitle("Dock 显示哪几项").setMultiChoiceItems(NAMES, values, (d, w, checked) -> values[w] = checked)
                    .setPositiveButton("确定", (d, w) -> { new TaskRunnable(15, this, values).run(); reload(); })
                    .setNegativeButton("取消", null).show();
        }));
        container.addView(pick, helper.rowParams(8));

        addSection("功能开关", "关掉不用的功能，桌面上对应的入口就不显示。");
        LinearLayout features = helper.newGroup();
        features.addView(helper.newButton("选要用的功能", v -> {
            boolean[] values = new boolean[FEATURE_NAMES.length];
            // FEATURE_KEYS must have an entry for every FEATURE_NAMES index, in the same order,
            // since both are indexed by i.
            for (int i = 0; i < values.length; i++) {
                values[i] = store.current().feature(LauncherConfig.FEATURE_KEYS[i]);
            }
            new AlertDialog.Builder(activity).setTitle("要用的功能").setMultiChoiceItems(FEATURE_NAMES, values, (d, w, checked) -> values[w] = checked)
                    .setPositiveButton("确定", (d, w) -> { new TaskRunnable(this, FEATURE_NAMES, values).run(); reload(); })
                    .setNegativeButton("取消", null).show();
        }));
        container.addView(features, helper.rowParams(8));
        // indexOf gives -1 when the stored action is not in ACTIONS; a pick maps its index
        // straight back into ACTIONS, so ACTION_NAMES and ACTIONS must share their order.
        addChoice("小白点点一下", BallService.ACTION_NAMES, Arrays.asList(BallService.ACTIONS).indexOf(cfg.ballAction), i -> {
            store.edit().ballAction = BallService.ACTIONS[i];
            AppLog.commit(store, store.current);
        });
        // The ECARX media center's lyrics (SingingStatus), on unless turned off.
        addSection("组件", null);
        SharedPreferences lyrics = context.getSharedPreferences("lyrics", Context.MODE_PRIVATE);
        // A missing key counts as on; each change is saved and SingingStatus is refreshed right
        // away.
        addChoice("歌词", new String[] {"关闭", "开启"}, lyrics.getBoolean("ecarx", true) ? 1 : 0, i -> {
            lyrics.edit().putBoolean("ecarx", i == 1).apply();
            SingingStatus.get().refresh(context);
        });

        addSection("快捷开关", "下拉的快捷开关面板（Wi-Fi、蓝牙、亮度、音量……）。");
        container.addView(Ui.toggleRow(context, cfg.quickToggle ? "快捷开关：开（点一下关）" : "快捷开关：关（点一下开）",
                cfg.quickToggle, new SettingsBinder(this, cfg.quickToggle)), itemParams(8));
        // The label section exists only when there are window slots; labels are looked up under
        // keys slot0, slot1 and so on.
        if (cfg.slots.length > 0) {
            addSection("窗口名字", "桌面上每个窗口格子显示的名字，留空用默认名。");
            LinearLayout names = helper.newGroup();
            for (int i = 0; i < cfg.slots.length; i++) {
                // A fixed copy of i for the click lambda, which needs a value that does not change
                // with the loop.
                int slot = i;
                String name = cfg.labels.get("slot" + i);
                names.addView(helper.newButton("第 " + (i + 1) + " 格" + (name != null ? " · " + name : ""),
                        v -> editLabel("第 " + (slot + 1) + " 格的名字", false, slot)), helper.buttonParams(i == 0 ? 0 : 6));
            }
            container.addView(names, helper.rowParams(8));
        }
        addLooks(cfg);
    }

    /** 外观的几项选择，第 i 行由 SettingsIntSetter(this, i) 存。 */
    static final String[][] LOOKS = {{"紧凑布局", "关", "开"}, {"深浅色", "跟随系统", "自己定"}, {"操作提示", "不显示", "显示"},
            {"应用打开在", "窗口里", "主屏"}, {"图标大小", "很小", "小", "中", "大", "很大"}, {"卡片样式", "经典", "卡片", "玻璃"},
            {"额外效果", "关", "开"}, {"切换动画", "无", "淡入", "滑动", "缩放"}, {"动画速度", "慢", "正常", "快"}};

    void addLooks(LauncherConfig c) {
        addSection("外观", null);
        // now[i] is the current choice for LOOKS row i, so this array and LOOKS must keep the same
        // row order; style and animation use indexOf and give -1 for a stored value not in their
        // list.
        int[] now = {c.compactMode ? 1 : 0, c.followSystem ? 0 : 1, c.showHints ? 1 : 0, "main".equals(c.openTarget) ? 1 : 0, c.sizeIndex,
                Arrays.asList(LauncherConfig.STYLES).indexOf(c.style), c.extraEnabled ? 1 : 0,
                Arrays.asList(LauncherConfig.ANIMATIONS).indexOf(c.animation), c.speedIndex};
        for (int i = 0; i < LOOKS.length; i++) {
            IntConsumer set = new SettingsIntSetter(this, i);
            // Row 7, the transition animation, wraps the usual setter so it can also start a
            // download.
            addChoice(LOOKS[i][0], Arrays.copyOfRange(LOOKS[i], 1, LOOKS[i].length), now[i], i != 7 ? set : k -> {
                set.accept(k);
                // An animation whose file is not here yet is downloaded; the row below shows how it goes.
                AccessoryRef ref = new AccessoryRef(LauncherConfig.ANIMATIONS[k]);
                // Choice 0 is no animation, so nothing is fetched for it; a file already present
                // is not fetched again.
                if (k > 0 && !AnimationRegistry.file(context, ref).isFile()) AnimationRegistry.request(context, ref, download);
            });
        }
        // The download row is attached only while its label shows something; getParent returns the
        // row built in the constructor.
        if (download.label.length() > 0) container.addView((View) download.bar.getParent(), helper.rowParams(8));
    }

    /** Turns a dock function on or off (dockItem0..6). */
    public void setItem(int function, boolean on) {
        try {
            // The field is found by name, so function must match a public boolean dockItem field;
            // any other number ends in IllegalArgumentException.
            LauncherConfig.class.getField("dockItem" + function).setBoolean(store.edit(), on);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("dockItem" + function, e);
        }
        AppLog.commit(store, store.current);
    }
}
