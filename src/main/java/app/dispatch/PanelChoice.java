package app.dispatch;

public class PanelChoice {
}
