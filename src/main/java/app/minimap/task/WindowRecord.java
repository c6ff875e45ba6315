package app.minimap.task;

public class WindowRecord {
}
