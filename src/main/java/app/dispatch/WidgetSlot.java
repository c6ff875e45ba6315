package app.dispatch;

import java.util.Arrays;

import config.TaskConfig;
import panel.PanelCallback;

public final class WidgetSlot implements PanelCallback {
    public final PageController controller;
    public final int slot;

    public WidgetSlot(PageController controller, int slot) {
        this.controller = controller;
        this.slot = slot;
    }

    @Override
    public final void onLaunch() {

        // Launching fills the slot with a fixed weather, media and clock widget set.
        controller.activity.assign(slot, TaskConfig.of(
                Arrays.asList("weather", "media", "clock"), null));
    }

    @Override
    public final void onText(String reason) {

    }

    @Override
    public final void onSelect(String key) {

        // The selection is forwarded with a kind 2 PanelChoice bound to this slot.
        PanelChoice cb = new PanelChoice(this, slot, 2);
        controller.select(key, cb);
    }

    @Override
    public final boolean isReady() {

        // This slot is always ready, with no loading step.
        return true;
    }

    @Override
    public final int[] getLines() {

        return controller.slotBounds(slot);
    }
}
