package settings;

public class DockMenuAction {
}
