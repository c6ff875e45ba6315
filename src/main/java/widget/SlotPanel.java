/*
 * Builds a row of numbered slot buttons, one for each entry of the host's panels array. The button
 * of the currently selected page is highlighted. reload() throws away and rebuilds all buttons,
 * and each button hands its index to a ClickDispatcher. While attached, the panel listens for
 * package-change broadcasts.
 */
package widget;

import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dispatch.ActionReceiver;
import app.dispatch.ClickDispatcher;
import app.dispatch.HomeCallbacks;
import app.ui.Ui;
import panel.Panel;
import quasanor.launcher.BuildInfo;

/** Numbered slot buttons in the dock; a tap makes that slot the dock's target. */
public class SlotPanel extends LinearLayout {
    public final HomeCallbacks host;
    public final ActionReceiver receiver = new ActionReceiver(this, 2);

    public SlotPanel(HomeCallbacks host) {
        super(host.home);
        this.host = host;
        setGravity(Gravity.CENTER);
        reload();
    }

    /** One button per slot, named after what it holds; the selected one is lit. */
    public void reload() {
        // Clearing first lets reload run again without duplicating buttons.
        removeAllViews();
        Panel[] panels = host.home.panels;
        for (int i = 0; i < panels.length; i++) {
            TextView b = new TextView(getContext());
            // Slot index 0 shows as "1"; an empty slot shows only its number.
            b.setText((i + 1) + (panels[i] == null ? "" : " " + panels[i].name));
            b.setSingleLine(true);
            b.setMaxWidth(240);
            b.setTextColor(0xFFFFFFFF);
            b.setPadding(16, 12, 16, 12);
            b.setBackground(Ui.round(getContext(), i == host.home.pages.selected ? 0xFF2979FF : 0x22FFFFFF, 10));
            // The dispatcher gets the slot's zero-based index.
            b.setOnClickListener(new ClickDispatcher(this, i, 3));
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(4, 4, 4, 4);
            addView(b, lp);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached; onDetachedFromWindow unregisters it.
        BuildInfo.registerReceiver(getContext(), receiver, BuildInfo.packageChanges(), false);
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }
}
