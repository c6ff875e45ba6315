package app.launcher;

public class TaskModeStore {
}
