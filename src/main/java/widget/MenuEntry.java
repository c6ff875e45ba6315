package widget;

import android.app.AlertDialog;
import android.content.Context;

import java.util.List;

/** One row of a pop-up menu: icon, label and what picking it runs. */
public class MenuEntry {
    public final int icon;
    public final String label;
    public final Runnable action;

    public MenuEntry(int icon, String label, Runnable action) {
        this.icon = icon;
        this.label = label;
        this.action = action;
    }

    /** Shows the rows as a list dialog; picking a row closes it and runs the row. */
    public static AlertDialog show(Context ctx, String title, List<MenuEntry> rows) {
        String[] labels = new String[rows.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = rows.get(i).label;
        return new AlertDialog.Builder(ctx).setTitle(title)
                .setItems(labels, (d, which) -> rows.get(which).action.run())
                .setNegativeButton("取消", null).show();
    }
}
