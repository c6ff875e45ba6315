package app.dispatch;

public class IndexedAction {
}
