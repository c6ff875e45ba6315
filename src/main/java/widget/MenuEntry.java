package widget;

public class MenuEntry {
}
