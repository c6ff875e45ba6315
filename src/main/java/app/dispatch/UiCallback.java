package app.dispatch;

public interface UiCallback {
}
