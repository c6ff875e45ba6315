package app.dispatch;

public class ModeComparator {
}
