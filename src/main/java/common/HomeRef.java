package common;

import cn.elrerex.launcher.HomeActivity;

/** The live home activity, as MapState.home while it exists. */
public final class HomeRef {
    public final HomeActivity activity;

    public HomeRef(HomeActivity activity) {
        this.activity = activity;
    }
}
