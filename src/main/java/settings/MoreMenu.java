/*
 * Builds two kinds of tap-to-pick dialogs from a vertical LinearLayout of TextViews: showMenu runs
 * each MenuEntry's own action, while show hands the picked option's index to an IndexConsumer.
 * Both create the dialog before adding the rows, so the row click handlers can dismiss it, and
 * both show the dialog at once and return it.
 */
package settings;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import app.dispatch.ClickDispatcher;
import app.dispatch.IndexConsumer;
import app.ui.Ui;
import widget.MenuEntry;

/** 设置行的「更多」菜单：一项一行，点哪项就把序号交给回调并关掉菜单。 */
public final class MoreMenu {
    public final Context context;

    public MoreMenu(Context context) {
        this.context = context;
    }

    /**
     * A menu of actions (the dock and home slot menus). compact drops the icons; remove, if given, is the
     * 「从 Dock 拿掉」 button; keepOpen leaves the menu up after a pick.
     */
    public AlertDialog showMenu(String title, boolean compact, Runnable remove, List<MenuEntry> rows, boolean keepOpen) {
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        AlertDialog.Builder b = new AlertDialog.Builder(context).setTitle(title).setView(list).setNegativeButton("取消", null);
        // The neutral button exists only when a remove action is given.
        if (remove != null) b.setNeutralButton("从 Dock 拿掉", (d, w) -> remove.run());
        AlertDialog dialog = b.create();
        int p = Ui.dp(context, 14);
        for (MenuEntry row : rows) {
            TextView item = Ui.textView(context, row.label, 16f, Ui.accentColor);
            item.setPadding(p * 2, p, p * 2, p);
            // An icon of 0 means none; compact mode never shows icons.
            if (!compact && row.icon != 0) {
                item.setCompoundDrawablesRelativeWithIntrinsicBounds(row.icon, 0, 0, 0);
                item.setCompoundDrawablePadding(p);
            }
            item.setOnClickListener(v -> {
                // The dismiss comes before the action, so an action that opens another dialog does
                // so after this menu has been dismissed; with keepOpen the menu stays up.
                if (!keepOpen) dialog.dismiss();
                row.action.run();
            });
            list.addView(item);
        }
        dialog.show();
        return dialog;
    }

    public static AlertDialog show(SettingsPage page, String title, String[] options, IndexConsumer callback) {
        LinearLayout list = new LinearLayout(page.context);
        list.setOrientation(LinearLayout.VERTICAL);
        // This variant wraps the list in a ScrollView so that long option lists can scroll; the
        // list in showMenu has none.
        ScrollView scroll = new ScrollView(page.context);
        scroll.addView(list);
        AlertDialog dialog = new AlertDialog.Builder(page.activity).setTitle(title).setView(scroll)
                .setNegativeButton("取消", null).create();
        // The wrapper dismisses first, then reports the index to callback.
        IndexConsumer pick = i -> {
            dialog.dismiss();
            callback.accept(i);
        };
        int p = Ui.dp(page.context, 14);
        for (int i = 0; i < options.length; i++) {
            TextView item = Ui.textView(page.context, options[i], 16f, Ui.accentColor);
            item.setPadding(p * 2, p, p * 2, p);
            // ClickDispatcher carries the option index i to pick.
            item.setOnClickListener(new ClickDispatcher(pick, i, 0));
            list.addView(item);
        }
        dialog.show();
        return dialog;
    }
}
