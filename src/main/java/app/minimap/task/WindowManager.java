package app.minimap.task;

public class WindowManager {
}
