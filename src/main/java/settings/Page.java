/*
 * Holds one desktop page's slot configs. packages lists the app packages placed on it in slot
 * order, skipping empty, non-app and blank slots as well as duplicates.
 */
package settings;

import java.util.ArrayList;

import config.TaskConfig;

/** 桌面布局里的一页：这一页各格子里放的东西。 */
public class Page {
    public final TaskConfig[] slots;

    public Page(TaskConfig[] slots) {
        this.slots = slots;
    }

    /** 这一页上放着的应用包名。 */
    public ArrayList<String> packages() {
        ArrayList<String> out = new ArrayList<>();
        for (TaskConfig t : slots) {
            if (t != null && t.isApp() && !t.isBlank() && !out.contains(t.pkg)) out.add(t.pkg);
        }
        return out;
    }
}
