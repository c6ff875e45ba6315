/*
 * Holds the desktop pages and the selected map package captured at one moment.
 */
package settings;

import java.util.List;

/** 某一刻的布局设置：各页，以及设置里选的地图。 */
public class Snapshot {
    public final List<Page> pages;
    public final String mapPackage;

    public Snapshot(List<Page> pages, String mapPackage) {
        this.pages = pages;
        this.mapPackage = mapPackage;
    }
}
