package app.dispatch;

import cn.elrerex.launcher.HomeActivity;

/** The home's side of the dock tiles and panels: they reach the home through it. */
public class HomeCallbacks implements overlay.TileListener {
    public final HomeActivity home;

    public HomeCallbacks(HomeActivity home) {
        this.home = home;
    }
}
