package app.minimap.task;

public class TaskRecord {
}
