package app.minimap.task;

public class WindowStats {
}
