package app.dispatch;

public class DelayedShowRunnable {
}
