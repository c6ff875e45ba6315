package panel;

/** One panel registered for media-driven refreshes (PanelRefresher.entries). */
public class PanelEntry {
    public final Panel panel;

    public PanelEntry(Panel panel) {
        this.panel = panel;
    }
}
