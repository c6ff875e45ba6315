package app.dispatch;

public class RedrawTask {
}
