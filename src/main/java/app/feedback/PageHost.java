/*
 * Holds the settings activity and a note that SystemLinkClick.done fills in after a time sync.
 */
package app.feedback;

import cn.elrerex.launcher.SettingsActivity;

/** 系统页的宿主：设置界面本身，加上系统页要显示的一句提示（例如校时结果）。 */
public final class PageHost {
    public final SettingsActivity activity;
    public String note;

    public PageHost(SettingsActivity activity) {
        this.activity = activity;
    }
}
