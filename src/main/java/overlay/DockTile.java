/*
 * Builds a checkable dock button with a label and an optional icon above it, whose rounded
 * background turns blue while checked. Taps go through a ClickDispatcher built with the tile's
 * index. While attached to a window, its ActionReceiver gets the close-system-dialogs broadcast.
 */
package overlay;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.CompoundButton;

import app.dispatch.ActionReceiver;
import app.dispatch.ClickDispatcher;
import app.ui.Ui;
import quasanor.launcher.BuildInfo;

/** A checkable dock button; a tap forwards its state to the listener, closing system dialogs clears it. */
public class DockTile extends CompoundButton {
    public static TileListener listener;
    public final int index;
    public final ActionReceiver receiver = new ActionReceiver(this, 9);

    public DockTile(Context ctx, int index, int icon, String label) {
        super(ctx);
        this.index = index;
        setText(label);
        setTextColor(0xFFFFFFFF);
        setTextSize(11);
        setGravity(Gravity.CENTER);
        setButtonDrawable(null);
        if (icon != 0) {
            Drawable d = ctx.getDrawable(icon);
            if (d != null) {
                // The icon is a 28 dp square in pixels; at density 2.0 it is 56 px on each side.
                int s = Math.round(28 * getResources().getDisplayMetrics().density);
                d.setBounds(0, 0, s, s);
                setCompoundDrawables(null, d, null, null);
            }
        }
        // The checked set must come first: StateListDrawable uses the first matching entry, and
        // the empty set matches every state, so listed first it would hide the blue.
        StateListDrawable bg = new StateListDrawable();
        bg.addState(new int[]{android.R.attr.state_checked}, Ui.round(ctx, 0xFF2979FF, 10));
        bg.addState(new int[0], Ui.round(ctx, 0x22FFFFFF, 10));
        setBackground(bg);
        setPadding(8, 8, 8, 8);
        setOnClickListener(new ClickDispatcher(this, index, -1));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BuildInfo.registerReceiver(getContext(), receiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pairs with the registration in onAttachedToWindow; unregistering a receiver that was
        // never registered throws IllegalArgumentException, so the two hooks must stay balanced.
        getContext().unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }
}
