package window;

public class TaskMonitor {
}
