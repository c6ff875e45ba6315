package settings;

public class DockPage {
}
