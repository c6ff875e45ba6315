/*
 * Supplies the base for settings pages: a vertical container that subclasses fill with rows
 * through the add helpers from inside buildItems. reload clears the container and calls buildItems
 * once for each category from getCategories, in order, so pages rebuild from their own state
 * instead of patching views. Choice rows post a reload after handing the pick to the listener,
 * which keeps the page in step with the config after each change. Each instance shares the
 * app-wide config store and a main-looper handler.
 */
package settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.IntConsumer;

import app.dispatch.ClickDispatcher;
import app.dispatch.IndexConsumer;
import app.dispatch.RowLayouts;
import app.dispatch.TaskRunnable;
import app.dispatch.TextCallback;
import app.feedback.Page;
import app.feedback.PageHost;
import app.ui.Ui;
import cn.elrerex.launcher.QuasanorApp;
import cn.elrerex.launcher.SettingsActivity;
import config.ConfigStore;

/** 设置页的底子：一列竖排的行，按分类由子类 buildItems 填进 container。 */
public abstract class SettingsPage extends Page {
    public final Context context;
    public final ConfigStore store;
    public final RowLayouts helper;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final LinearLayout container;

    public SettingsPage(SettingsActivity activity) {
        this((Activity) activity);
    }

    public SettingsPage(PageHost host) {
        this((Activity) host.activity);
    }

    /**
     * The context is the activity itself, and the store is the app-wide config store shared by
     * every page.
     */
    private SettingsPage(Activity activity) {
        super(activity);
        this.context = activity;
        this.store = QuasanorApp.instance.configs;
        this.helper = new RowLayouts(activity);
        this.container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        int p = Ui.dp(activity, 16);
        // Leaves 16 dp at the sides and bottom and 8 dp at the top.
        container.setPadding(p, p / 2, p, p);
    }

    public abstract String[] getCategories();

    public abstract void buildItems(String category);

    /** Called when the page comes on screen / leaves it. */
    public void onAttach() {
    }

    public void onDetach() {
    }

    /** Rebuilds every row from current state. */
    public void reload() {
        // Clearing first means buildItems always starts from an empty list, so a rebuild never
        // duplicates rows.
        container.removeAllViews();
        for (String category : getCategories()) {
            try {
                buildItems(category);
            } catch (RuntimeException e) {
                Log.w("SettingsPage", "build " + category, e);
                addError("这一项出错了：" + e);
            }
        }
    }

    public void addSection(String title, String desc) {
        TextView head = Ui.textView(context, title, 18f, Ui.titleColor);
        head.getPaint().setFakeBoldText(true);
        container.addView(head, helper.rowParams(20));
        // With no description, only the heading is added.
        if (desc == null || desc.isEmpty()) return;
        TextView body = Ui.textView(context, desc, 13f, Ui.bodyColor);
        // The description starts clipped to two lines; tapping 展开 lifts the limit and hides the
        // link.
        body.setMaxLines(2);
        body.setEllipsize(TextUtils.TruncateAt.END);
        container.addView(body, helper.rowParams(4));
        TextView more = Ui.textView(context, "展开", 13f, Ui.accentColor);
        more.setOnClickListener(v -> {
            body.setMaxLines(Integer.MAX_VALUE);
            v.setVisibility(View.GONE);
        });
        container.addView(more, helper.rowParams(2));
        // Posted through the body view, so it runs later on the UI thread rather than while the
        // section is still being added.
        body.post(new TaskRunnable(10, body, more));
    }

    public void addInfo(String label, String value) {
        LinearLayout row = helper.newGroup();
        row.addView(Ui.textView(context, label, 15f, Ui.titleColor), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(Ui.textView(context, value, 14f, Ui.bodyColor), helper.buttonParams(10));
        container.addView(row, helper.rowParams(8));
    }

    public void addNote(String text) {
        container.addView(Ui.textView(context, text, 12f, Ui.bodyColor), helper.rowParams(6));
    }

    public void addError(String text) {
        container.addView(Ui.textView(context, text, 13f, Ui.offColor), helper.rowParams(6));
    }

    /** A hint the user can close for good; closed keys are kept in prefs "hints". */
    public void addHint(String key, String text) {
        SharedPreferences prefs = context.getSharedPreferences("hints", Context.MODE_PRIVATE);
        // A key set to true by an earlier 知道了 keeps the hint hidden for good.
        if (prefs.getBoolean(key, false)) return;
        LinearLayout row = helper.newGroup();
        row.addView(Ui.textView(context, text, 12f, Ui.bodyColor), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(helper.newButton("知道了", v -> {
            prefs.edit().putBoolean(key, true).apply();
            // Removes only this row, without a full reload.
            container.removeView(row);
        }), helper.buttonParams(10));
        container.addView(row, helper.rowParams(6));
    }

    /**
     * One row of options. Up to four show inline; more go behind a button that opens MoreMenu.
     * A pick is handed to the listener, then the page is rebuilt.
     */
    public void addChoice(String label, String[] options, int selected, IntConsumer listener) {
        // The reload is posted rather than run directly, so the rows are rebuilt after the click
        // handling that delivered the pick has returned.
        IndexConsumer pick = i -> {
            listener.accept(i);
            handler.post(this::reload);
        };
        LinearLayout row = helper.newGroup();
        row.addView(Ui.textView(context, label, 15f, Ui.titleColor), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (options.length > 4) {
            // An out-of-range selection shows 未选. Example: six options with selected -1 show 未选 ▾.
            String current = selected >= 0 && selected < options.length ? options[selected] : "未选";
            MoreMenuEntry entry = new MoreMenuEntry(label, options, pick);
            row.addView(helper.newButton(current + " ▾", v -> handler.post(new TaskRunnable(14, this, entry))), helper.buttonParams(10));
        } else {
            for (int i = 0; i < options.length; i++) {
                // Up to four options become buttons, and the one at selected gets the accent
                // background, so -1 highlights none.
                Button b = helper.newButton(options[i], new ClickDispatcher(pick, i, 0));
                b.setBackground(Ui.round(context, i == selected ? Ui.accentColor : Ui.cardColor, 6));
                row.addView(b, helper.buttonParams(6));
            }
        }
        container.addView(row, helper.rowParams(8));
    }

    /** A slider with a live value; 确定 hands the value to the listener. */
    public void addSlider(String label, int value, int min, int max, String unit, IntConsumer listener) {
        LinearLayout row = helper.newGroup();
        TextView shown = Ui.textView(context, label + " " + value + unit, 15f, Ui.titleColor);
        row.addView(shown, helper.buttonParams(0));
        SeekBar bar = new SeekBar(context);
        bar.setMin(min);
        bar.setMax(max);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean user) {
                // Only the label follows the drag.
                shown.setText(label + " " + p + unit);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {
            }
            @Override public void onStopTrackingTouch(SeekBar s) {
            }
        });
        row.addView(bar, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(helper.newButton("确定", v -> handler.post(new TaskRunnable(16, listener, bar))), helper.buttonParams(10));
        container.addView(row, helper.rowParams(8));
    }

    /** 改名框：输入的名字由 TextCallback(this, dock, index, 1) 存进配置，空的恢复默认名。 */
    public void editLabel(String title, boolean dock, int index) {
        android.widget.EditText input = new android.widget.EditText(context);
        // Label keys are dock or slot followed by the index, for example slot3.
        input.setText(store.current().labels.get((dock ? "dock" : "slot") + index));
        TextCallback done = new TextCallback(this, dock, index, 1);
        new android.app.AlertDialog.Builder(activity).setTitle(title).setView(input)
                .setPositiveButton("确定", (d, w) -> { done.onText(input.getText().toString()); reload(); })
                .setNegativeButton("取消", null).show();
    }

    public LinearLayout.LayoutParams itemParams(int topDp) {
        return helper.rowParams(topDp);
    }

    /** Params for a second item beside the first in a row. */
    public LinearLayout.LayoutParams defaultParams() {
        return helper.buttonParams(10);
    }
}
