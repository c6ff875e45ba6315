package app.minimap.task;

public class SavedTaskMode {
}
