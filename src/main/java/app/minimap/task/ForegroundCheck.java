package app.minimap.task;

public class ForegroundCheck {
}
