/*
 * Turns a view click into one of five actions picked by opcode, using target as the object acted
 * on and index as the clicked position; the View passed to onClick is not consulted. Opcodes 0 to
 * 3 delegate to an index consumer, a dock slot menu, a garden selection or a dock selection, and
 * any other value syncs a dock tile's checked state to the home dock.
 */
package app.dispatch;

import android.view.View;

import cn.elrerex.launcher.R;

import java.util.Arrays;

import overlay.DockTile;
import overlay.TileListener;
import settings.DockMenuAction;
import settings.DockPage;
import settings.MapPage;
import widget.MenuEntry;
import widget.SlotPanel;

/**
 * 点击按 opcode 分给不同目标，index 是被点的位置。
 */
public final class ClickDispatcher implements View.OnClickListener {
    public final Object target;
    public final int index;
    public final int opcode;

    public ClickDispatcher(Object target, int index, int opcode) {
        this.opcode = opcode;
        this.target = target;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (opcode) {
            case 0: {
                ((IndexConsumer) this.target).accept(index);
                return;
            }
            case 1: {
                DockPage page = (DockPage) target;
                // The title is 1-based: index 0 shows slot 1. All five entries carry the same slot
                // index, with entry opcodes 0 to 4.
                int idx = index;
                page.menuHost.showMenu("放到 Dock 第 " + (idx + 1) + " 格", false, new IndexedAction(page, idx, 1), Arrays.asList(
                        new MenuEntry(R.drawable.ic_swap, "双画互换", new DockMenuAction(page, idx, 0)),
                        new MenuEntry(R.drawable.ic_single, "单画", new DockMenuAction(page, idx, 1)),
                        new MenuEntry(R.drawable.ic_fn_syshome, "返回系统桌面", new DockMenuAction(page, idx, 2)),
                        new MenuEntry(R.drawable.ic_fn_layouts, "切换布局", new DockMenuAction(page, idx, 3)),
                        new MenuEntry(R.drawable.ic_fn_voice, "语音", new DockMenuAction(page, idx, 4))
                ), false);
                return;
            }
            case 2: {
                MapPage page = (MapPage) target;
                // gardenIndex is static and shared by every MapPage, so tapping the already
                // selected garden skips the reload.
                if (MapPage.gardenIndex != index) {
                    MapPage.gardenIndex = index;
                    page.reload();
                }
                return;
            }
            case 3: {
                ((SlotPanel) target).host.home.dock.select(index);
                return;
            }
            default: {
                // With no listener registered, the click changes nothing; a listener that is not a
                // HomeCallbacks throws ClassCastException.
                TileListener listener = DockTile.listener;
                DockTile tile = (DockTile) target;
                if (listener != null) {
                    // The tile's checked state is read after the click has toggled it, so the dock
                    // receives the new state.
                    boolean active = tile.isChecked();
                    ((HomeCallbacks) listener).home.dock.setActive(index, active);
                }
                return;
            }
        }
    }
}
