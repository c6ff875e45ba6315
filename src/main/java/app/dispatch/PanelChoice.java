package app.dispatch;

import java.util.Collections;

import config.TaskConfig;

/** A picked widget for a slot (kind 2 = a single widget key): choosing puts it into the slot. */
public class PanelChoice {
    public final WidgetSlot source;
    public final int slot;
    public final int kind;

    public PanelChoice(WidgetSlot source, int slot, int kind) {
        this.source = source;
        this.slot = slot;
        this.kind = kind;
    }

    public void choose(String key) {
        source.controller.activity.assign(slot, TaskConfig.of(Collections.singletonList(key), null));
    }
}
