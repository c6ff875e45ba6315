package app.dispatch;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import app.debug.dump.ShizukuConnection;
import cn.elrerex.launcher.HomeActivity;
import config.LauncherConfig;
import config.TaskConfig;
import shell.IPrivService;
import widget.FrameEditor;

/** Changes to the home layout: slot contents and page scale go to the config through ViewTint. */
public class LayoutEditor {
    public final HomeActivity activity;

    public LayoutEditor(HomeActivity activity) {
        this.activity = activity;
    }

    /** Commits slot overrides (slot -> TaskConfig or null) and/or a scale; scale 0 clears it. */
    public void commit(HashMap<Integer, TaskConfig> overrides, float scaleX, float scaleY) {
        activity.configStore.edit(new ViewTint(this, overrides, scaleX, scaleY));
    }

    /** Commits one slot, keeping the current scale. */
    public void put(int slot, TaskConfig task) {
        HashMap<Integer, TaskConfig> o = new HashMap<>();
        o.put(slot, task);
        keepScale(o);
    }

    /** Exchanges the contents of two slots (双画互换). */
    public void swap(int a, int b) {
        TaskConfig[] s = activity.configStore.current().slots;
        HashMap<Integer, TaskConfig> o = new HashMap<>();
        o.put(a, b < s.length ? s[b] : null);
        o.put(b, a < s.length ? s[a] : null);
        keepScale(o);
    }

    void keepScale(HashMap<Integer, TaskConfig> o) {
        LauncherConfig c = activity.configStore.current();
        boolean landscape = activity.landscape;
        // ViewTint clears both orientations on a 0 scale, so an unset scale is passed as full size.
        float x = landscape ? c.landscapeScaleX : c.portraitScaleX, y = landscape ? c.landscapeScaleY : c.portraitScaleY;
        commit(o, x > 0 ? x : 1f, y > 0 ? y : 1f);
    }

    public void applyOverrides(LauncherConfig c, HashMap overrides) {
        for (Object o : overrides.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            int slot = (Integer) e.getKey();
            if (slot < 0) continue;
            if (slot >= c.slots.length) c.slots = Arrays.copyOf(c.slots, slot + 1);
            c.slots[slot] = (TaskConfig) e.getValue();
        }
    }

    /** Reads the slot again and lays the page out anew (its size class may have changed). */
    public void reloadSlot(int slot) {
        if (slot >= 0 && slot < activity.panels.length && activity.panels[slot] != null) activity.panels[slot].reload();
        activity.renderer.relayout();
    }

    /** Drops the slots (their frames) from the config; later slots and their names move up. */
    public void dropSlots(java.util.List<Integer> gone) {
        activity.configStore.edit(c -> {
            int n = 0;
            for (int k = 0; k < c.slots.length; k++) {
                String name = c.labels.remove("slot" + k);
                if (gone.contains(k)) continue;
                if (name != null) c.labels.put("slot" + n, name);
                c.slots[n++] = c.slots[k];
            }
            c.slots = Arrays.copyOf(c.slots, n);
        });
    }

    public void editFrames() {
        activity.page.addView(new FrameEditor(activity.pages));
    }

    /** Turns compatibility mode on through the privileged service; MediaTask reports the answer. */
    public void setCompat(int slot) {
        IPrivService svc = ShizukuConnection.service;
        MediaTask result = new MediaTask(this, activity.getApplicationContext(), slot, 0);
        new Thread(() -> {
            boolean ok;
            try {
                ok = svc != null && svc.setEnabled(true);
            } catch (Exception e) {
                ok = false;
            }
            boolean done = ok;
            HomeActivity.mainHandler.post(() -> result.accept(done));
        }, "quasanor-compat").start();
    }
}
