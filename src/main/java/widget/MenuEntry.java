package widget;

/** One row of a pop-up menu (MoreMenu.showMenu): icon, label and what picking it runs. */
public class MenuEntry {
    public final int icon;
    public final String label;
    public final Runnable action;

    public MenuEntry(int icon, String label, Runnable action) {
        this.icon = icon;
        this.label = label;
        this.action = action;
    }
}
