package quasanor.launcher;

public class TaskLog {
}
