package app.dispatch;

public class LayoutEditor {
}
