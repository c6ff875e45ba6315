package app.async;

public class DispatchRunnable {
}
