/*
 * Builds the dock as one LinearLayout: the SlotPanel first, then one DockTile per enabled entry,
 * in the Dock page's order. It is vertical in landscape and horizontal otherwise. refresh rebuilds
 * it from the current config. select moves the home's selected slot and redraws the slot buttons
 * and panels. setActive carries out a tile's action on the home's pages, its editor or another
 * activity. It listens for configuration changes while attached.
 */
package overlay;

import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.LinearLayout;

import app.dispatch.ActionReceiver;
import app.dispatch.HomeCallbacks;
import cn.elrerex.launcher.HomeActivity;
import cn.elrerex.launcher.R;
import cn.elrerex.launcher.SettingsActivity;
import config.LauncherConfig;
import quasanor.launcher.BuildInfo;
import settings.DockPage;
import widget.SlotPanel;

/** The dock: slot buttons, then the function tiles the config turns on (dockItem0..6). */
public class OverlayStrip extends LinearLayout {
    /**
     * Indexed by tile number, in step with FEATURES and DockPage.NAMES; a zero means no icon, and
     * DockTile then skips the drawable.
     */
    static final int[] ICONS = {R.drawable.ic_swap, R.drawable.ic_single, R.drawable.ic_fn_syshome,
            R.drawable.ic_fn_layouts, R.drawable.ic_fn_voice, 0, 0};
    /** The 功能开关 key (LauncherConfig.FEATURE_KEYS) behind each tile, if any. */
    static final String[] FEATURES = {"", "", "", "", "voice", "apps", "settings"};

    public final HomeActivity home;
    public final SlotPanel slots;
    /**
     * Tiles are created lazily in refresh and kept across rebuilds, so each index reuses the same
     * view and its checked state.
     */
    public final DockTile[] tiles = new DockTile[DockPage.NAMES.length];
    public final ActionReceiver receiver = new ActionReceiver(this, 8);

    public OverlayStrip(HomeCallbacks callbacks) {
        super(callbacks.home);
        home = callbacks.home;
        // A static field: each new strip replaces the listener for all tiles, including those of
        // an earlier strip.
        DockTile.listener = callbacks;
        setGravity(Gravity.CENTER);
        setPadding(8, 8, 8, 8);
        slots = new SlotPanel(callbacks);
        refresh();
    }

    /** Rebuilds the dock for the current config and orientation (vertical at the side in landscape). */
    public void refresh() {
        // Removing the views detaches the tiles from the layout, but they stay in tiles and are
        // added back below.
        removeAllViews();
        boolean land = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        setOrientation(land ? VERTICAL : HORIZONTAL);
        slots.setOrientation(getOrientation());
        slots.reload();
        addView(slots);
        LauncherConfig c = home.configStore.current();
        // Indexed in the same order as ICONS and FEATURES.
        boolean[] on = {c.dockItem0, c.dockItem1, c.dockItem2, c.dockItem3, c.dockItem4, c.dockItem5, c.dockItem6};
        // In the order chosen on the Dock page; an entry whose feature (功能开关) is off is left out.
        for (int i : DockPage.order(home)) {
            if (tiles[i] == null) tiles[i] = new DockTile(home, i, ICONS[i], DockPage.NAMES[i]);
            // The tile is created before the visibility check, so tiles[i] exists even for an
            // entry that is switched off.
            if (!on[i] || !c.feature(FEATURES[i])) continue;
            float dp = getResources().getDisplayMetrics().density;
            // The tile is 72×64 dp in pixels, so at density 3.0 it is 216×192 px; the margins are
            // raw pixels.
            LayoutParams lp = new LayoutParams(Math.round(72 * dp), Math.round(64 * dp));
            lp.setMargins(6, 6, 6, 6);
            addView(tiles[i], lp);
        }
    }

    /**
     * Only in single view does the page layout depend on the selected slot, since OverlayPanel
     * then gives a frame to that panel alone, so only then is the renderer laid out again.
     */
    public void select(int slot) {
        home.pages.selected = slot;
        slots.reload();
        for (panel.Panel p : home.panels) if (p != null) p.refreshLayout();
        if (home.pages.single) home.renderer.relayout();
    }

    /** A tile was switched: single view is a toggle, the other tiles act once and spring back. */
    public void setActive(int index, boolean active) {
        // Tile 1 is the only tile left checked: its state becomes single view, and the page is
        // laid out again.
        if (index == 1) {
            home.pages.single = active;
            home.renderer.relayout();
            return;
        }
        // Unchecks the tile before the early return, so an unchecked tap also leaves it clear.
        tiles[index].setChecked(false);
        if (!active) return;
        int slot = home.pages.selected, n = home.panels.length;
        switch (index) {
            case 0:
                // Swaps the selected slot with the next, wrapping around: with 3 panels, slot 2
                // swaps with slot 0; with one panel nothing happens.
                if (n > 1) home.editor.swap(slot, (slot + 1) % n);
                break;
            case 2:
                start(new Intent(Settings.ACTION_HOME_SETTINGS));
                break;
            case 3:
                home.editor.editFrames();
                break;
            case 4:
                start(new Intent(Intent.ACTION_VOICE_COMMAND));
                break;
            case 5:
                home.pages.openApps();
                break;
            // Any index not listed, such as 6, opens the launcher's settings screen.
            default:
                start(new Intent(home, SettingsActivity.class));
        }
    }

    /**
     * NEW_TASK is added to each intent. A RuntimeException, such as ActivityNotFoundException when
     * nothing handles the intent, becomes a toast with its message instead of ending the app.
     */
    void start(Intent i) {
        try {
            home.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            home.toast("打不开：" + e.getMessage());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BuildInfo.registerReceiver(getContext(), receiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED), false);
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().unregisterReceiver(receiver);
        super.onDetachedFromWindow();
    }
}
