package app.dispatch;

import java.util.HashMap;

import config.ConfigEditor;
import config.LauncherConfig;

public final class ViewTint implements ConfigEditor {
    public final LayoutEditor host;
    public final HashMap overrides;
    public final float scaleX;
    public final float scaleY;

    public ViewTint(LayoutEditor host, HashMap overrides, float scaleX, float scaleY) {
        this.host = host;
        this.overrides = overrides;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    @Override
    public final void apply(LauncherConfig c) {
        // Overrides are applied before the scale values.
        if (this.overrides != null) {
            this.host.applyOverrides(c, this.overrides);
        } else {
            this.host.getClass();
        }
        // Each axis is clamped to [0, 1]: 1.4 becomes 1, -0.2 becomes 0. Only the current
        // orientation is updated.
        float vx = Math.max(0f, Math.min(1f, this.scaleX));
        float vy = Math.max(0f, Math.min(1f, this.scaleY));
        if (vx != 0f && vy != 0f) {
            if (this.host.activity.landscape) {
                c.landscapeScaleX = vx;
                c.landscapeScaleY = vy;
            } else {
                c.portraitScaleX = vx;
                c.portraitScaleY = vy;
            }
        } else {
            // a zero scale on either axis clears both orientations
            c.portraitScaleY = 0f;
            c.portraitScaleX = 0f;
            c.landscapeScaleY = 0f;
            c.landscapeScaleX = 0f;
        }
    }
}
