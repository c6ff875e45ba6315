package panel;

public class PanelEntry {
}
