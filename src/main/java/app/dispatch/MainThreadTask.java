package app.dispatch;

public class MainThreadTask {
}
