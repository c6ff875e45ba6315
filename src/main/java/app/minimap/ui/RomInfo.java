package app.minimap.ui;

import android.content.res.Configuration;

import cn.elrerex.launcher.QuasanorApp;

/** Label colors that suit the system theme (night mode gives light text, day mode dark text). */
public class RomInfo {
    public static int titleColor = 0xFFFFFFFF;
    public static int subtitleColor = 0xB3FFFFFF;

    public static void load() {
        QuasanorApp app = QuasanorApp.instance;
        boolean night = app == null || (app.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_NO;
        titleColor = night ? 0xFFFFFFFF : 0xFF202124;
        subtitleColor = night ? 0xB3FFFFFF : 0x99202124;
    }
}
