package app.minimap.task;

public class ScreenHelper {
}
