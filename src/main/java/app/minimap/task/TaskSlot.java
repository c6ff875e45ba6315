package app.minimap.task;

public class TaskSlot {
}
