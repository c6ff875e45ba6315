package service;

import quasanor.launcher.BuildInfo;

import app.dispatch.LyricCache;
import cn.elrerex.launcher.HomeActivity;

/** Lets the home (and whoever holds it) start apps; failures are told through the home's toast. */
public class HomeBridge {
    public HomeActivity activity;
    public final LyricCache toaster = new LyricCache(this, 0);

    public HomeBridge(HomeActivity activity) {
        this.activity = activity;
    }

    /** Starts the package's launcher activity full screen; false when it has none or won't start. */
    public boolean launch(String pkg) {
        HomeActivity a = activity;
        if (a == null || pkg == null) return false;
        if (BuildInfo.launch(a, pkg)) return true;
        toaster.showToast("打不开 " + pkg);
        return false;
    }
}
