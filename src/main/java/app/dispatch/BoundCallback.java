package app.dispatch;

public class BoundCallback {
}
